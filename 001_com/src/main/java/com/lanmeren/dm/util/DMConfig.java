/*
 * Builds the plugins of a DM task from its XML configuration and keeps them grouped by kind.
 * loadConfig must run first: it finds the dm and wrapper elements, reads licenses and statistics,
 * and indexes plugin elements by id. loadPlugin then creates the queues, followed by the readers,
 * transformers and writers. Each plugin is instantiated from its class and given its properties
 * and column metadata. The initialize methods call each group's plugins in insertion order.
 * errorCode tells which phase failed: 2 in loadConfig, 3 in loadPlugin, and it goes back to 0 once
 * a phase completes.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMPlugin;
import com.lanmeren.dm.core.DMProperty;
import com.lanmeren.dm.core.DMReader;
import com.lanmeren.dm.core.DMReaderException;
import com.lanmeren.dm.core.DMTransformer;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMWriter;
import com.lanmeren.dm.core.DMWriterException;
import com.lanmeren.dm.core.IDMPluginExecutor;
import com.lanmeren.dm.dataqueue.DMQueue;
import com.lanmeren.dm.joiner.JoinerTransformer;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.util.Messages;
import com.lanmeren.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The configuration of a DM task, read from the job step's DM XML:
 * <pre>
 * &lt;trinity&gt;&lt;dm&gt;
 *   &lt;licenses&gt;&lt;license id=".."&gt;code&lt;/license&gt;&lt;/licenses&gt;
 *   &lt;wrapper&gt;
 *     &lt;statistics server=".." port=".." taskuid=".." jobuid=".." stepuid=".."/&gt;
 *     &lt;plugin type="reader|transformer|cdc|writer" id=".." class=".." jar=".."&gt;
 *       &lt;queue&gt;q&lt;/queue&gt; or &lt;inputqueue&gt;q&lt;/inputqueue&gt; &lt;outputqueue id="0"&gt;q&lt;/outputqueue&gt;
 *       &lt;prop name=".." value=".."/&gt;...
 *     &lt;/plugin&gt;
 *     &lt;dataqueue id=".." class=".." size=".." leftendname=".." rightendname=".."/&gt;
 *   &lt;/wrapper&gt;
 *   &lt;reader id=".."&gt;&lt;column-meta&gt;&lt;column name=".."/&gt;...&lt;/column-meta&gt;&lt;/reader&gt;
 *   &lt;transformer id=".."&gt;&lt;column-meta-input&gt;..&lt;/column-meta-input&gt;
 *     &lt;column-meta-output&gt;&lt;column name=".." rule=".."/&gt;..&lt;/column-meta-output&gt;&lt;/transformer&gt;
 *   &lt;writer id=".."&gt;&lt;column-meta&gt;..&lt;/column-meta&gt;&lt;/writer&gt;
 * &lt;/dm&gt;&lt;/trinity&gt;
 * </pre>
 */
public class DMConfig {

	/**
	 * Set by loadConfig; loadPlugin and every loader read them, so loadConfig must have succeeded
	 * first.
	 */
	protected Element dmElement;
	protected Element wrapperElement;
	/**
	 * Keyed by each plugin element's id attribute exactly as written; a later plugin element with
	 * the same id replaces the earlier one.
	 */
	protected Map<String, Element> pluginEleMap = new HashMap<String, Element>();
	protected Map<String, String> licenses = new HashMap<String, String>();
	/**
	 * Stays at 2 or 3 when loadConfig or loadPlugin throws, since the reset to 0 comes only at the
	 * end of each.
	 */
	protected int errorCode = 0;

	/**
	 * LinkedHashMaps keep the order the elements appear in the XML. That order is the order of the
	 * initialize calls and of getPlugins.
	 */
	private final HashMap<String, DMQueue> queues = new LinkedHashMap<String, DMQueue>();
	private final HashMap<String, DMReader> readers = new LinkedHashMap<String, DMReader>();
	/**
	 * Reader elements whose plugin implements IDMPluginExecutor; they are kept apart from the
	 * plain readers.
	 */
	private final HashMap<String, DMReader> sqlExecutors = new LinkedHashMap<String, DMReader>();
	private final HashMap<String, DMTransformer> transformers = new LinkedHashMap<String, DMTransformer>();
	private final HashMap<String, DMTransformer> joiners = new LinkedHashMap<String, DMTransformer>();
	private final HashMap<String, DMTransformer> storeProcedures = new LinkedHashMap<String, DMTransformer>();
	private final HashMap<String, DMWriter> writers = new LinkedHashMap<String, DMWriter>();
	/**
	 * Stays null unless the statistics element gives both a server and a port.
	 */
	private DMPacketSender sender;
	private String taskUID = "";
	private String jobUID = "";
	private String stepUID = "";

	public void loadConfig(Document document) throws Exception {
		errorCode = 2;
		Element root = document.getRootElement();
		// The root may be the dm element itself or a parent holding it, such as trinity.
		dmElement = "dm".equals(root.getName()) ? root : root.getChild("dm");
		if (dmElement == null || (wrapperElement = dmElement.getChild("wrapper")) == null) {
			throw new Exception("The DM configuration has no dm/wrapper element.");
		}
		Element licensesEle = dmElement.getChild("licenses");
		if (licensesEle != null) {
			for (Element license : licensesEle.getChildren("license")) {
				// Each license id maps to its trimmed text; with a repeated id the last one wins.
				licenses.put(license.getAttributeValue("id"), license.getTextTrim());
			}
		}
		Element statistics = wrapperElement.getChild("statistics");
		if (statistics != null) {
			taskUID = statistics.getAttributeValue("taskuid", "");
			jobUID = statistics.getAttributeValue("jobuid", "");
			stepUID = statistics.getAttributeValue("stepuid", "");
			String server = statistics.getAttributeValue("server");
			String port = statistics.getAttributeValue("port");
			if (!StringUtil.isBlank(server) && !StringUtil.isBlank(port)) {
				// A non-numeric port throws NumberFormatException, leaving errorCode at 2.
				sender = new DMPacketSender(server, Integer.parseInt(port.trim()));
			}
		}
		for (Element plugin : wrapperElement.getChildren("plugin")) {
			pluginEleMap.put(plugin.getAttributeValue("id"), plugin);
		}
		errorCode = 0;
	}

	public void loadPlugin() throws Exception {
		errorCode = 3;
		// Queues load first because the reader, transformer and writer loaders resolve queue names
		// against that map and fail on an unknown name.
		loadQueues();
		loadReaders();
		loadTransformers();
		loadCDCTransformers();
		loadDataQuality();
		loadWriters();
		errorCode = 0;
	}

	private void loadQueues() throws Exception {
		for (Element element : wrapperElement.getChildren("dataqueue")) {
			String id = element.getAttributeValue("id");
			if (StringUtil.isBlank(id)) {
				throw new Exception(Messages.getString("DMConfig.LoadQueue.IllegalAttribute"));
			}
			String size = element.getAttributeValue("size");
			// Without a size attribute the queue is built with DMQueue's no-argument constructor.
			DMQueue queue = StringUtil.isBlank(size) ? new DMQueue() : new DMQueue(Integer.parseInt(size.trim()));
			queue.setLeftEndName(element.getAttributeValue("leftendname"));
			// Keyed by the trimmed id; plugins look queues up by the trimmed text of their queue
			// elements.
			queues.put(id.trim(), queue);
		}
	}

	protected void loadReaders() throws Exception {
		for (Element element : dmElement.getChildren("reader")) {
			// An element without an id fails here with a NullPointerException from trim.
			String id = element.getAttributeValue("id").trim();
			Element pluginEle = pluginElement(id, "DMConfig.LoadReaderPlugin.NoPluginElement");
			DMReader reader = (DMReader) newPlugin(pluginEle, id);
			Element queueEle = pluginEle.getChild("queue");
			// A reader's queue is optional; an absent or blank queue element leaves it without
			// one.
			if (queueEle != null && !StringUtil.isBlank(queueEle.getTextTrim())) {
				reader.setDataQueue(queue(queueEle.getTextTrim(), id, "DMConfig.LoadReaderPlugin.NotExistingQueue"));
			}
			// The properties are set before loadDataFile, which writes into this same property
			// object.
			reader.setProperty(getReaderProperty(reader, element, pluginEle));
			loadDataFile(reader, element);
			if (reader instanceof IDMPluginExecutor) {
				sqlExecutors.put(id, reader);
			} else {
				readers.put(id, reader);
			}
		}
	}

	protected void loadTransformers() throws Exception {
		loadTransformers("transformer");
	}

	protected void loadCDCTransformers() throws Exception {
		loadTransformers("cdc");
	}

	protected void loadDataQuality() throws Exception {
		loadTransformers("dataquality");
	}

	private void loadTransformers(String tag) throws Exception {
		for (Element element : dmElement.getChildren(tag)) {
			String id = element.getAttributeValue("id").trim();
			Element pluginEle = pluginElement(id, "DMConfig.LoadReaderPlugin.NoPluginElement");
			DMTransformer transformer = (DMTransformer) newPlugin(pluginEle, id);
			transformer.setLicenses(licenses);
			// Input queues are passed in document order through setInputQueue. Each output queue
			// is added in turn, and any unknown queue name throws.
			for (Element q : pluginEle.getChildren("inputqueue")) {
				transformer.setInputQueue(queue(q.getTextTrim(), id, "DMConfig.LoadReaderPlugin.NotExistingQueue"));
			}
			for (Element q : pluginEle.getChildren("outputqueue")) {
				transformer.addOutputQueue(queue(q.getTextTrim(), id, "DMConfig.LoadWriterPlugin.NotExistingQueue"));
			}
			DMProperty prop = pluginProperty(pluginEle);
			Element input = element.getChild("column-meta-input");
			// column-meta-input is used when present, else column-meta. When neither exists, the
			// input metadata is an empty list.
			prop.setColumnMeta(columns(input != null ? input : element.getChild("column-meta")));
			Element output = element.getChild("column-meta-output");
			// Without column-meta-output, the output metadata is the same list object as the input
			// metadata.
			prop.setColumnMetaOutput(output != null ? columns(output) : prop.getColumnMeta());
			transformer.setProperty(prop);
			// Joiners and stored-procedure transformers go to their own maps; every other
			// transformer, including cdc and dataquality ones, goes to transformers.
			if (transformer instanceof JoinerTransformer) {
				joiners.put(id, transformer);
			} else if (transformer instanceof StoredProcedureTransformer) {
				storeProcedures.put(id, transformer);
			} else {
				transformers.put(id, transformer);
			}
		}
	}

	protected void loadWriters() throws Exception {
		for (Element element : dmElement.getChildren("writer")) {
			String id = element.getAttributeValue("id").trim();
			Element pluginEle = pluginElement(id, "DMConfig.LoadWriterPlugin.NoPluginElement");
			DMWriter writer = (DMWriter) newPlugin(pluginEle, id);
			Element queueEle = pluginEle.getChild("queue");
			if (queueEle != null && !StringUtil.isBlank(queueEle.getTextTrim())) {
				writer.setDataQueue(queue(queueEle.getTextTrim(), id, "DMConfig.LoadWriterPlugin.NotExistingQueue"));
			}
			writer.setProperty(getWriterProperty(writer, element, pluginEle));
			loadDataFile(writer, element);
			writers.put(id, writer);
		}
	}

	private Element pluginElement(String id, String messageKey) throws Exception {
		Element pluginEle = pluginEleMap.get(id);
		if (pluginEle == null) {
			throw new Exception(Messages.getString(messageKey, id));
		}
		return pluginEle;
	}

	private DMPlugin newPlugin(Element pluginEle, String id) throws Exception {
		// The class attribute is required. The class is resolved with the license map and built
		// through its no-argument constructor, so a class without one fails here.
		String className = pluginEle.getAttributeValue("class").trim();
		Class<?> clazz = DMPluginUtil.getPluginClass(className, pluginEle, licenses);
		DMPlugin plugin = (DMPlugin) clazz.getDeclaredConstructor().newInstance();
		plugin.setUID(id);
		return plugin;
	}

	private DMQueue queue(String queueID, String pluginID, String messageKey) throws Exception {
		DMQueue q = queues.get(queueID);
		if (q == null) {
			throw new Exception(Messages.getString(messageKey, queueID, pluginID));
		}
		return q;
	}

	private static DMProperty pluginProperty(Element pluginEle) {
		DMProperty prop = new DMProperty();
		for (Element p : pluginEle.getChildren("prop")) {
			prop.setProperty(p.getAttributeValue("name"), p.getAttributeValue("value"));
		}
		return prop;
	}

	private static ArrayList<DMMetaColumn> columns(Element meta) {
		ArrayList<DMMetaColumn> list = new ArrayList<DMMetaColumn>();
		if (meta == null)
			return list;
		for (Element c : meta.getChildren("column")) {
			DMMetaColumn col = new DMMetaColumn();
			// name and rule default to "". dbType takes dbtype, else type, else null. groupBy is
			// true only for "true" in any case, so groupby="TRUE" is true and "yes" is false.
			col.columnName = c.getAttributeValue("name", "");
			col.rule = c.getAttributeValue("rule", "");
			col.dbType = c.getAttributeValue("dbtype", c.getAttributeValue("type"));
			col.groupBy = "true".equalsIgnoreCase(c.getAttributeValue("groupby"));
			list.add(col);
		}
		return list;
	}

	/** The plugin's properties and the columns of the reader element; the reader takes its id. */
	protected DMProperty getReaderProperty(DMReader reader, Element readerElement, Element pluginEle) {
		reader.setUID(readerElement.getAttributeValue("id").trim());
		DMProperty prop = pluginProperty(pluginEle);
		prop.setColumnMeta(columns(readerElement.getChild("column-meta")));
		// Readers, like writers, use one list for input and output metadata.
		prop.setColumnMetaOutput(prop.getColumnMeta());
		return prop;
	}

	protected DMProperty getWriterProperty(DMWriter writer, Element writerElement, Element pluginEle) {
		writer.setUID(writerElement.getAttributeValue("id").trim());
		DMProperty prop = pluginProperty(pluginEle);
		prop.setColumnMeta(columns(writerElement.getChild("column-meta")));
		prop.setColumnMetaOutput(prop.getColumnMeta());
		return prop;
	}

	/** The prop elements of the reader or writer element itself override the plugin's. */
	protected void loadDataFile(DMPlugin plugin, Element element) {
		// Must run after setProperty, because it writes into the object that getProperty returns.
		for (Element p : element.getChildren("prop")) {
			plugin.getProperty().setProperty(p.getAttributeValue("name"), p.getAttributeValue("value"));
		}
	}

	public void initializeReaderPlugin() throws DMReaderException {
		// Initialized in document order; the first reader that throws stops the rest.
		for (DMReader reader : readers.values())
			reader.initialize();
	}

	public void initializeSQLExecutorPlugin() throws DMReaderException {
		for (DMReader executor : sqlExecutors.values())
			executor.initialize();
	}

	public void initializeJoinerPlugin() throws DMTransformerException {
		initialize(joiners);
	}

	public void initializeSPPlugin() throws DMTransformerException {
		initialize(storeProcedures);
	}

	public void initializeTransformerPlugin() throws DMTransformerException {
		initialize(transformers);
	}

	private static void initialize(Map<String, DMTransformer> map) throws DMTransformerException {
		for (DMTransformer t : map.values())
			t.initialize();
	}

	public void initializeWriterPlugin() throws DMWriterException {
		for (DMWriter writer : writers.values())
			writer.initialize();
	}

	/**
	 * The getters return the internal maps themselves, so changes made by a caller are seen by
	 * this config.
	 */
	public HashMap<String, DMQueue> getQueues() {
		return queues;
	}

	public HashMap<String, DMReader> getReaders() {
		return readers;
	}

	public HashMap<String, DMReader> getSQLExecutors() {
		return sqlExecutors;
	}

	public HashMap<String, DMTransformer> getTransformers() {
		return transformers;
	}

	public HashMap<String, DMTransformer> getJoiners() {
		return joiners;
	}

	public HashMap<String, DMTransformer> getStoreProcedures() {
		return storeProcedures;
	}

	public HashMap<String, DMWriter> getWriters() {
		return writers;
	}

	/** Plugins of every kind by id. */
	public List<DMPlugin> getPlugins() {
		// Listed in this fixed order: readers, SQL executors, joiners, stored procedures,
		// transformers, then writers, each group in document order.
		List<DMPlugin> all = new ArrayList<DMPlugin>();
		all.addAll(readers.values());
		all.addAll(sqlExecutors.values());
		all.addAll(joiners.values());
		all.addAll(storeProcedures.values());
		all.addAll(transformers.values());
		all.addAll(writers.values());
		return all;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public DMPacketSender getSender() {
		return sender;
	}

	public String getTaskUID() {
		return taskUID;
	}

	public String getJobUID() {
		return jobUID;
	}

	public String getStepUID() {
		return stepUID;
	}
}
