/*
 * Turns an XML job definition into a VODataManagement: settings from the props directly under the
 * wrapper element, data queue options, and a list of VOPlugin objects. The constructor parses the
 * text at once, and toDataManagement then builds the result. It first indexes reader, writer,
 * transformer and cdc elements by id into pluginElements, then reads the dataqueue elements. Next
 * it expands each pluginlet: it loads the pluginlet's XML from the database, gives its elements
 * fresh UUIDs, renames its queues and connections, and reads its plugins. Top-level plugin
 * elements are read last. readPlugin depends on pluginElements being filled first and on
 * parameterValues, which is set only while a pluginlet is being expanded.
 */
package com.lanmeren.jcs.server.xml.dm;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.jcs.server.utility.AliasUtility;
import com.lanmeren.jcs.server.worker.JCSWorkerDBUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DMParser {
	/**
	 * Checked only in parseDocument, where a false value installs EmptyErrorHandler on the
	 * builder; nothing here changes it from false.
	 */
	private boolean silentErrors = false;
	private Document document;
	/**
	 * Maps a trimmed id to its reader, writer, transformer or cdc element. It is built in
	 * toDataManagement and extended by every pluginlet, and a later element with the same id
	 * replaces an earlier one. readPlugin looks up the plugin's id here to find the element whose
	 * lookup refs and alias it applies.
	 */
	private Map pluginElements;
	/**
	 * Holds the current pluginlet's para name-to-value pairs. It is null outside loadPluginlets,
	 * and then substituteVariables returns values unchanged, so top-level plugins get no ${name}
	 * substitution.
	 */
	private Map parameterValues;

	/**
	 * Scope passed to alias resolution and lookup resolution; both are null when the one-argument
	 * constructor is used.
	 */
	private String scopeName;
	private String scopeId;

	private String xmlText;

	/**
	 * Parses eagerly, so malformed text fails here with the parser's exception rather than later
	 * in toDataManagement.
	 */
	public DMParser(String xmlText) throws IOException, ParserConfigurationException, SAXException {
		this.xmlText = xmlText;
		this.parse();
	}

	public DMParser(String xmlText, String scopeName, String scopeId) throws IOException, ParserConfigurationException, SAXException {
		this.xmlText = xmlText;
		this.scopeName = scopeName;
		this.scopeId = scopeId;
		this.parse();
	}

	public Document getDocument() {
		return document;
	}

	private void parse() throws IOException, ParserConfigurationException, SAXException {
		this.document = parseDocument(this.xmlText);
	}

	/**
	 * Used both for the main text and for each pluginlet's stored XML. A DOCTYPE declaration makes
	 * parsing fail with a SAXException. Every failure is logged before it is rethrown unchanged.
	 */
	private Document parseDocument(String xmlText) throws IOException, ParserConfigurationException, SAXException {
		Document result;
		DocumentBuilderFactory mydmFactory = DocumentBuilderFactory.newInstance();
		String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
		mydmFactory.setFeature(FEATURE, true);

		try {
			DocumentBuilder builder = mydmFactory.newDocumentBuilder();
			if (!this.silentErrors) {
				builder.setErrorHandler(new EmptyErrorHandler());
			}

			result = builder.parse(new InputSource(new StringReader(xmlText)));
		} catch (ParserConfigurationException ex) {
			JCSLog.error(DMParser.class, ex);
			throw ex;
		} catch (SAXException ex) {
			JCSLog.error(DMParser.class, ex);
			throw ex;
		} catch (IOException ex) {
			JCSLog.error(DMParser.class, ex);
			throw ex;
		}

		return result;
	}

	public boolean isParsed() {
		return this.document != null;
	}

	/**
	 * Expects at least one wrapper element and uses the first. In the plugin list, pluginlet
	 * plugins come before the top-level plugin elements, because loadPluginlets runs before the
	 * final loop.
	 */
	public VODataManagement toDataManagement() {
		if (this.document == null) {
			return null;
		} else {
			VODataManagement dm = new VODataManagement();
			Element el = (Element) this.document.getElementsByTagName("wrapper").item(0);
			NodeList nl = el.getElementsByTagName("prop");
			if (nl != null && nl.getLength() > 0) {
				HashMap plugin = new HashMap();

				for (int options = 0; options < nl.getLength(); ++options) {
					el = (Element) nl.item(options);
					// getElementsByTagName returns props at any depth, so this parent test keeps
					// only props that are direct children of the wrapper; props nested inside
					// plugins are left out. A repeated name keeps the last value.
					if (((Element) el.getParentNode()).getNodeName().equalsIgnoreCase("wrapper")) {
						plugin.put(el.getAttribute("name"), el.getAttribute("value"));
					}
				}

				dm.setSettings(plugin);
			}

			this.pluginElements = new HashMap();
			// This live list belongs to this.document only; pluginlet documents are parsed
			// separately, so their plugin elements never show up here.
			NodeList pluginNodes = this.document.getElementsByTagName("plugin");
			// Must be filled before loadPluginlets, which adds to this same map and calls
			// readPlugin, which reads it.
			this.pluginElements.putAll(this.indexById(this.document.getElementsByTagName("reader")));
			this.pluginElements.putAll(this.indexById(this.document.getElementsByTagName("writer")));
			this.pluginElements.putAll(this.indexById(this.document.getElementsByTagName("transformer")));
			this.pluginElements.putAll(this.indexById(this.document.getElementsByTagName("cdc")));
			NodeList dataQueues = this.document.getElementsByTagName("dataqueue");
			ArrayList plugins = new ArrayList();
			HashMap queueOptions = new HashMap();
			if (dataQueues.getLength() > 0) {
				for (int i = 0; i < dataQueues.getLength(); ++i) {
					HashMap queue = this.readDataQueue((Element) dataQueues.item(i));
					// Queues are keyed by their id attribute, so a repeated id keeps the last
					// dataqueue.
					queueOptions.put((String) queue.get("id"), queue);
				}
			}

			nl = this.document.getElementsByTagName("pluginlet");
			this.loadPluginlets(nl, plugins, queueOptions);
			// Set after loadPluginlets so that the queues which registerDataQueues adds for
			// pluginlets are already in the map.
			dm.setOptions(queueOptions);
			for (int i = 0; i < pluginNodes.getLength(); ++i) {
				plugins.add(this.readPlugin((Element) pluginNodes.item(i)));
			}

			dm.setPlugins(plugins);
			return dm;
		}
	}

	/**
	 * Returns a map with exactly five keys. DOM getAttribute gives an empty string for a missing
	 * attribute, so absent attributes are stored as "".
	 */
	private HashMap readDataQueue(Element el) {
		HashMap m = new HashMap();
		String id = el.getAttribute("id");
		String len = el.getAttribute("class");
		String size = el.getAttribute("size");
		String endname1 = el.getAttribute("leftendname");
		String endname2 = el.getAttribute("rightendname");
		if (endname1 == null) {
			endname1 = "";
		}

		if (endname2 == null) {
			endname2 = "";
		}

		m.put("id", id);
		m.put("class", len);
		m.put("size", size);
		m.put("leftendname", endname1);
		m.put("rightendname", endname2);
		return m;
	}

	/**
	 * The type attribute selects the VOPlugin subtype, and an unknown type is an error. The id
	 * must match an indexed element, because lookup refs and the alias come from that indexed
	 * element and not from el itself. Checked exceptions leave here unchecked through sneakyThrow.
	 */
	private VOPlugin readPlugin(Element el) {
		try {
			VOPlugin plugin = null;
			String key = el.getAttribute("type").trim();
			plugin = VOPlugin.create(key);
			if (plugin == null) {
				throw new Exception("Neither reader nor writer or transformer plugin type found.");
			} else {
				String id = el.getAttribute("id");
				Element pel = (Element) this.pluginElements.get(id);
				this.applyLookupRefs(pel, plugin);
				plugin.setPath(el.getAttribute("id"));
				plugin.setName(el.getAttribute("class"));
				plugin.setDescription(el.getAttribute("jar"));
				this.applyConnections(el, plugin);
				this.applyQueues(el, plugin);
				this.applyInputQueues(el, plugin);
				this.applyOutputQueues(el, plugin);
				this.applyProperties(el, plugin);
				this.applyXmlMetaInput(el, plugin);
				this.applyXmlMetaOutput(el, plugin);
				this.applyParameters(el, plugin);
				return plugin;
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Ids are trimmed before they are used as keys; a later element with the same id replaces an
	 * earlier one.
	 */
	private Map indexById(NodeList list) {
		HashMap la = new HashMap();

		for (int i = 0; i < list.getLength(); ++i) {
			Element element = (Element) list.item(i);
			la.put(element.getAttribute("id").trim(), element);
		}

		return la;
	}

	/**
	 * Builds the plugin URL from connectionuid elements. Text containing "$" is resolved as an
	 * alias in the parser's scope, and a result that still has "$" or is empty is treated as not
	 * found. Each entry whose num is exactly one digit adds "num|conn||"; any other entry calls
	 * setUrl directly. For example, nums 1 and 2 with connections A and B give "1|A||2|B", and
	 * this replaces any URL set by an entry without a number.
	 */
	private void applyConnections(Element element, VOPlugin plugin) {
		try {
			NodeList nl = element.getElementsByTagName("connectionuid");
			if (nl != null && nl.getLength() > 0) {
				AliasUtility aliasUtil = new AliasUtility();
				StringBuilder value = new StringBuilder();

				for (int i = 0; i < nl.getLength(); ++i) {
					String num = ((Element) nl.item(i)).getAttribute("num");
					String alias = ((Element) nl.item(i)).getTextContent();
					String connection = alias;
					if (alias.contains("$")) {
						connection = aliasUtil.resolveAliasValue(this.scopeName, this.scopeId, alias);
						if (connection.contains("$") || !alias.isEmpty() && (connection == null || connection.isEmpty())) {
							throw new Exception("Can not found the connection [" + alias + "].");
						}
					}

					// The pattern matches a single digit only, so a num of "10" or an empty num
					// takes the setUrl branch.
					if (num != null && num.matches("\\d")) {
						value.append(num);
						value.append("|");
						value.append(connection);
						value.append("||");
					} else {
						plugin.setUrl(connection);
					}
				}

				if (value.toString().contains("||")) {
					// Strips the trailing "||" left by the last numbered entry.
					plugin.setUrl(value.substring(0, value.length() - 2));
				}
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}

	}

	/**
	 * Keys are "queue" plus the position in document order, for example queue0 and queue1,
	 * whatever the queue text is.
	 */
	private void applyQueues(Element element, VOPlugin plugin) {
		NodeList nl = element.getElementsByTagName("queue");
		if (nl != null && nl.getLength() > 0) {
			HashMap la = new HashMap();

			for (int i = 0; i < nl.getLength(); ++i) {
				Element el = (Element) nl.item(i);
				la.put("queue" + i, el.getTextContent());
			}

			plugin.setHeaders(la);
		}

	}

	/**
	 * An inputqueue with no id is keyed by its position. For example, the first one with text q1
	 * becomes "inputqueue0" mapped to "q1", and one with id a becomes "inputqueuea".
	 */
	private void applyInputQueues(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("inputqueue");
		if (nl.getLength() > 0) {
			HashMap settings = new HashMap();

			for (int i = 0; i < nl.getLength(); ++i) {
				Element qel = (Element) nl.item(i);
				String tqname = qel.getAttribute("id");
				if (tqname == null || tqname.isEmpty()) {
					tqname = String.valueOf(i);
				}

				settings.put(
						"inputqueue" + tqname, qel.getTextContent());
			}

			plugin.setSettings(settings);
		}

	}

	/**
	 * Works like applyInputQueues, with "outputqueue" keys passed to setOptions instead of
	 * setSettings.
	 */
	private void applyOutputQueues(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("outputqueue");
		if (nl.getLength() > 0) {
			HashMap options = new HashMap();

			for (int i = 0; i < nl.getLength(); ++i) {
				Element qel = (Element) nl.item(i);
				String tqname = qel.getAttribute("id");
				if (tqname == null || tqname.isEmpty()) {
					tqname = String.valueOf(i);
				}

				options.put("outputqueue" + tqname, qel.getTextContent());
			}

			plugin.setOptions(options);
		}

	}

	/**
	 * Takes props at any depth under the plugin, including a DISPLAY_NAME prop added by
	 * setPluginletDisplayName. setProperties is called even when the list is empty.
	 */
	private void applyProperties(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("prop");
		List list = new ArrayList();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); ++i) {
				VOProperty prop = new VOProperty();
				Element el2 = (Element) nl.item(i);
				// properties whose name starts with "#" are skipped
				String name = el2.getAttribute("name");
				if (!name.startsWith("#")) {
					prop.setName(name);
					String value = el2.getAttribute("value");
					value = this.substituteVariables(value);
					prop.setValue(value);
					list.add(prop);
				}
			}
		}

		plugin.setProperties(list);
	}

	private String substituteVariables(String value) {
		if (this.parameterValues == null) {
			return value;
		} else {
			Iterator i1 = this.parameterValues.entrySet().iterator();

			while (i1.hasNext()) {
				Map.Entry entry = (Map.Entry) i1.next();
				// The key is used inside a regular expression, so regex characters in a name take
				// their special meanings; the value is inserted literally.
				value = value.replaceAll("\\$\\{" + (String) entry.getKey() + "\\}", Matcher.quoteReplacement((String) entry.getValue()));
			}

			return value;
		}
	}

	/**
	 * Only the first xml-meta-input element is used. Each column's attributes are mapped as the
	 * setters show: id to name, name to type, select to length.
	 */
	private void applyXmlMetaInput(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("xml-meta-input");
		if (nl != null && nl.getLength() > 0) {
			VOXMLMeta xmlMeta = new VOXMLMeta("xml-meta-input");
			Element mel = (Element) nl.item(0);
			String schema = mel.getAttribute("select");
			xmlMeta.setSchema(schema);
			NodeList list = mel.getElementsByTagName("column");
			ArrayList elements = new ArrayList();
			if (list != null && list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); ++i) {
					VOXMLMetaColumn column = new VOXMLMetaColumn();
					Element col = (Element) list.item(i);
					column.setName(col.getAttribute("id"));
					column.setType(col.getAttribute("name"));
					column.setLength(col.getAttribute("select"));
					elements.add(column);
				}
			}

			xmlMeta.setElements(elements);
			plugin.setMeta(xmlMeta);
		}

	}

	/**
	 * readPlugin calls this after applyXmlMetaInput, so when both elements are present the output
	 * meta is passed to setMeta last.
	 */
	private void applyXmlMetaOutput(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("xml-meta-output");
		if (nl != null && nl.getLength() > 0) {
			VOXMLMeta xmlMeta = new VOXMLMeta("xml-meta-output");
			Element mel = (Element) nl.item(0);
			String encoding = mel.getAttribute("id");
			xmlMeta.setEncoding(encoding);
			String schema = mel.getAttribute("select");
			xmlMeta.setSchema(schema);
			// Trims the namespace text and removes every newline and tab, so content written over
			// several lines collapses into one string.
			String namespace = mel.getTextContent().trim().replaceAll("\n", "").replaceAll("\t", "");
			xmlMeta.setNamespace(namespace);
			plugin.setMeta(xmlMeta);
		}

	}

	/**
	 * Every descendant param becomes a VOParameter, and the list is always passed to setFilters,
	 * even when it is empty.
	 */
	private void applyParameters(Element el, VOPlugin plugin) {
		NodeList nl = el.getElementsByTagName("param");
		List list = new ArrayList();
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); ++i) {
				VOParameter param = new VOParameter();
				Element pel = (Element) nl.item(i);
				param.setName(pel.getAttribute("name"));
				param.setLabel(pel.getAttribute("type"));
				param.setValue(pel.getAttribute("value"));
				param.setType(pel.getAttribute("desc"));
				list.add(param);
			}
		}

		plugin.setFilters(list);
	}

	/**
	 * Changes the indexed element in place and then serializes it as the plugin alias. A meta
	 * lookupref has its type attribute overwritten with the resolved value when that value is
	 * non-empty, and a resolution failure is rethrown as a TransformerException carrying only the
	 * message. A dynamic one is handed to resolveDynamicLookup, and any other type is left alone.
	 * Serialization must come after these changes so the alias contains them.
	 */
	private void applyLookupRefs(Element el, VOPlugin plugin) throws TransformerException {
		NodeList nl = el.getElementsByTagName("lookupref");
		if (nl != null && nl.getLength() > 0) {
			for (int transformerFactory = 0; transformerFactory < nl.getLength(); ++transformerFactory) {
				Element transformer = (Element) nl.item(transformerFactory);
				String refuid = transformer.getAttribute("refuid");
				String reftype = transformer.getAttribute("type");
				if (reftype.equalsIgnoreCase("meta")) {
					try {
						String sourceWriter = DMParserUtility.resolveMetaLookup(this.document, transformer, refuid, this.scopeName, this.scopeId);
						if (sourceWriter != null && sourceWriter.length() > 0) {
							transformer.setAttribute("type", sourceWriter);
						}
					} catch (Exception ex) {
						throw new TransformerException(ex.getMessage());
					}
				} else if (reftype.equalsIgnoreCase("dynamic")) {
					DMParserUtility.resolveDynamicLookup(this.document, transformer, refuid, this.scopeName, this.scopeId);
				}
			}
		}

		TransformerFactory factory = TransformerFactory.newInstance();
		// An empty value blocks access to external DTDs during the transform.
		factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		Transformer xmlTransformer = factory.newTransformer();
		xmlTransformer.setOutputProperty("encoding", "UTF-8");
		xmlTransformer.setOutputProperty("omit-xml-declaration", "yes");
		xmlTransformer.setOutputProperty("indent", "no");
		StringWriter writer = new StringWriter();
		StreamResult sourceResult = new StreamResult(writer);
		DOMSource source = new DOMSource(el);
		xmlTransformer.transform(source, sourceResult);
		// Because the XML declaration is omitted, replaceFirst acts on the first version="1.0"
		// text inside the element, if there is one. Pluginlet parameters are then substituted into
		// the alias.
		plugin.setAlias(this.substituteVariables(writer.toString().replaceFirst("version=\"1.0\"", "version=\"1.1\"")));
	}

	/**
	 * For each pluginlet element, this gathers its queue, conn and para bindings and fetches its
	 * stored XML by uuid. The record must exist and have Activate equal to "1". The XML is parsed,
	 * its ids are remapped, and its elements are indexed. Its data queues are registered, and each
	 * of its plugins is rewired and read into dmplugins. parameterValues is cleared once all
	 * pluginlets are done, so substitution applies only to pluginlet plugins.
	 */
	private void loadPluginlets(NodeList pluginletEleList, List dmplugins, HashMap options) {
		try {
			if (pluginletEleList != null) {
				JCSWorkerDBUtil dbUtil = new JCSWorkerDBUtil();

				for (int i = 0; i < pluginletEleList.getLength(); ++i) {
					Element pluginletEle = (Element) pluginletEleList.item(i);
					// The id must have at least 8 characters. This prefix is combined with queue
					// names as "prefix_queue" when queue references are matched.
					String pluginletId = pluginletEle.getAttribute("id").substring(0, 8);
					String pluginletUuid = pluginletEle.getAttribute("uuid");
					String pluginletName = pluginletEle.getAttribute("name");
					Map queueMap = this.collectQueues(pluginletEle);
					NodeList conns = pluginletEle.getElementsByTagName("conn");
					Map connMap = this.collectConnections(conns);
					NodeList paras = pluginletEle.getElementsByTagName("para");
					this.parameterValues = this.collectParameters(paras);
					Map pil = dbUtil.getPluginletXMLData(pluginletUuid);
					if (pil.isEmpty()) {
						throw new Exception("Can not found pluginlet [" + pluginletName + "] (" + pluginletUuid + ").");
					}

					String activate = (String) pil.get("Activate");
					if (!"1".equals(activate)) {
						throw new Exception("The pluginlet is not activate [" + pluginletName + "] (" + pluginletUuid + ").");
					}

					String xmlContent = (String) pil.get("PluginletXML");
					Document pluginletDoc = this.parseDocument(xmlContent);
					// Must run before indexing so that indexed keys and plugin ids agree. Fresh
					// ids also keep a pluginlet used twice from overwriting its earlier entries in
					// pluginElements.
					this.remapPluginIds(pluginletDoc);
					this.pluginElements.putAll(this.indexById(pluginletDoc.getElementsByTagName("reader")));
					this.pluginElements.putAll(this.indexById(pluginletDoc.getElementsByTagName("writer")));
					this.pluginElements.putAll(this.indexById(pluginletDoc.getElementsByTagName("transformer")));
					this.pluginElements.putAll(this.indexById(pluginletDoc.getElementsByTagName("cdc")));
					this.registerDataQueues(queueMap, options, pluginletDoc.getElementsByTagName("dataqueue"), pluginletId);
					NodeList plugins = pluginletDoc.getElementsByTagName("plugin");

					for (int j = 0; j < plugins.getLength(); ++j) {
						Element plugin = (Element) plugins.item(j);
						this.remapConnections(plugin, connMap);
						this.remapQueues(plugin, queueMap, pluginletId);
						this.setPluginletDisplayName(plugin, pluginletName, pluginletDoc);
						dmplugins.add(this.readPlugin(plugin));
					}
				}
			}

			this.parameterValues = null;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Keys are the placeholder form "${name}", so remapConnections can match connectionuid text
	 * exactly; for example, "${src}" maps to the conn's connectionuid attribute.
	 */
	private Map collectConnections(NodeList conns) {
		HashMap map = new HashMap();
		if (conns != null && conns.getLength() != 0) {
			for (int i = 0; i < conns.getLength(); ++i) {
				Element conn = (Element) conns.item(i);
				String name = conn.getAttribute("name");
				String uuid = conn.getAttribute("connectionuid");
				map.put("${" + name + "}", uuid);
			}

			return map;
		} else {
			return map;
		}
	}

	/**
	 * Maps para name to value; a repeated name keeps the last value.
	 */
	private Map collectParameters(NodeList paras) {
		HashMap map = new HashMap();
		if (paras != null && paras.getLength() != 0) {
			for (int i = 0; i < paras.getLength(); ++i) {
				Element para = (Element) paras.item(i);
				String name = para.getAttribute("name");
				String value = para.getAttribute("value");
				map.put(name, value);
			}

			return map;
		} else {
			return map;
		}
	}

	/**
	 * Inputqueue and outputqueue bindings share one map of name to queue text, and on a name clash
	 * the outputqueue entry wins because it is added second.
	 */
	private Map collectQueues(Element pluginletEle) {
		HashMap map = new HashMap();
		this.collectTagValues(pluginletEle, "inputqueue", map);
		this.collectTagValues(pluginletEle, "outputqueue", map);
		return map;
	}

	private void collectTagValues(Element pluginletEle, String tagName, Map map) {
		NodeList queues = pluginletEle.getElementsByTagName(tagName);
		if (queues != null && queues.getLength() > 0) {
			for (int i = 0; i < queues.getLength(); ++i) {
				Element queue = (Element) queues.item(i);
				String inputqueuename = queue.getAttribute("name");
				String originalQueueName = queue.getTextContent();
				map.put(inputqueuename, originalQueueName);
			}

		}
	}

	/**
	 * A dataqueue is skipped when the pluginlet's caller already binds it. That is the case for an
	 * "output" id when some key starts with prefix_id, for an "input" id when some key ends with
	 * prefix_id, and for any id that is a key or begins a key. Any other dataqueue is registered,
	 * renamed through uniqueQueueName if its id is already in options, and its old-to-new name is
	 * recorded in queueMap for the remap steps.
	 */
	private void registerDataQueues(Map queueMap, Map options, NodeList dataqueues, String pluginletId) {
		if (dataqueues != null && dataqueues.getLength() != 0) {
			for (int i = 0; i < dataqueues.getLength(); ++i) {
				Element dataqueue = (Element) dataqueues.item(i);
				HashMap dq = this.readDataQueue(dataqueue);
				String oid = (String) dq.get("id");
				if (!oid.startsWith("output") || !this.hasKeyPrefix(queueMap,
						pluginletId + "_" + oid)) {
					if (!oid.startsWith("input") || !this.hasKeySuffix(queueMap,
							pluginletId + "_" + oid)) {
						if (!queueMap.containsKey(oid) && !this.hasKeyPrefix(queueMap, oid)) {
							String nid;
							if (options.containsKey(oid)) {
								nid = this.uniqueQueueName(oid, options);
								dq.put("id", nid);
							} else {
								nid = oid;
							}

							queueMap.put(oid, nid);
							options.put(nid, dq);
						}
					}
				}
			}

		}
	}

	/**
	 * Linear scan that returns true as soon as any key starts with the prefix.
	 */
	private boolean hasKeyPrefix(Map map, String prefix) {
		Iterator ti = map.entrySet().iterator();

		Map.Entry en;
		do {
			if (!ti.hasNext()) {
				return false;
			}

			en = (Map.Entry) ti.next();

		} while (!((String) en.getKey()).startsWith(prefix));

		return true;
	}

	/**
	 * Linear scan that returns true as soon as any key ends with the suffix.
	 */
	private boolean hasKeySuffix(Map map, String suffix) {
		Iterator ti = map.entrySet().iterator();

		Map.Entry en;
		do {
			if (!ti.hasNext()) {
				return false;
			}

			en = (Map.Entry) ti.next();

		} while (!((String) en.getKey()).endsWith(suffix));

		return true;
	}

	/**
	 * Expects ids of the form "queue" followed by a number, since everything after the first five
	 * characters is parsed as an integer. Example: with queue3 and queue4 taken, "queue3" tries
	 * queue4 and then returns queue5. An id that is null or empty gives null.
	 */
	private String uniqueQueueName(String id, Map options) {
		if (id != null && !id.isEmpty()) {
			String optid = id;

			int i;
			for (Set keys = options.keySet(); keys.contains(optid); optid = "queue" + i) {
				i = Integer.valueOf(optid.substring(5)) + 1;
			}

			return optid;
		} else {
			return null;
		}
	}

	/**
	 * Replaces a connectionuid text that exactly matches a "${name}" key with the bound uuid; any
	 * other text is left unchanged.
	 */
	private void remapConnections(Element plugin, Map connMap) {
		NodeList connids = plugin.getElementsByTagName("connectionuid");
		if (connids != null && connids.getLength() > 0) {
			for (int i = 0; i < connids.getLength(); ++i) {
				Element connid = (Element) connids.item(i);
				String uuid = connid.getTextContent();
				String newuuid = (String) connMap.get(uuid);
				if (newuuid != null) {
					connid.setTextContent(newuuid);
				}
			}
		}

	}

	private void remapQueues(Element plugin, Map queueMap, String pluginletId) {
		this.remapQueueRefs(plugin, queueMap, pluginletId);
		this.remapInputQueues(plugin, queueMap, pluginletId);
		this.remapOutputQueues(plugin, queueMap, pluginletId);
	}

	/**
	 * Resolves each queue reference in this order: an exact key; for "output" names, the first key
	 * starting with prefix_name; for "input" names, the first key ending with prefix_name;
	 * otherwise a plain lookup. HashMap iteration order is unspecified, so if several keys match,
	 * which one is used is not fixed.
	 */
	private void remapQueueRefs(Element plugin, Map queueMap, String pluginletId) {
		NodeList refqueues = plugin.getElementsByTagName("queue");
		if (refqueues != null && refqueues.getLength() > 0) {
			for (int i = 0; i < refqueues.getLength(); ++i) {
				Element refqueue = (Element) refqueues.item(i);
				String queue = refqueue.getTextContent();
				String newqueue;
				if (queueMap.containsKey(queue)) {
					newqueue = (String) queueMap.get(queue);
				} else if (queue.startsWith("output")) {
					newqueue = this.findValueByPrefix(queueMap,
							pluginletId + "_" + queue);
				} else if (queue.startsWith("input")) {
					newqueue = this.findValueBySuffix(queueMap,
							pluginletId + "_" + queue);
				} else {
					newqueue = (String) queueMap.get(queue);
				}

				refqueue.setTextContent(newqueue);
			}
		}

	}

	/**
	 * Same resolution as remapQueueRefs, except that only "input" names use the suffix search.
	 */
	private void remapInputQueues(Element plugin, Map queueMap, String pluginletId) {
		NodeList inputQueues = plugin.getElementsByTagName("inputqueue");
		if (inputQueues != null && inputQueues.getLength() > 0) {
			for (int i = 0; i < inputQueues.getLength(); ++i) {
				Element inputQueue = (Element) inputQueues.item(i);
				String queue = inputQueue.getTextContent();
				String newqueue;
				if (queueMap.containsKey(queue)) {
					newqueue = (String) queueMap.get(queue);
				} else if (queue.startsWith("input")) {
					newqueue = this.findValueBySuffix(queueMap,
							pluginletId + "_" + queue);
				} else {
					newqueue = (String) queueMap.get(queue);
				}

				inputQueue.setTextContent(newqueue);
			}
		}

	}

	/**
	 * Same resolution as remapQueueRefs, except that only "output" names use the prefix search.
	 */
	private void remapOutputQueues(Element plugin, Map queueMap, String pluginletId) {
		NodeList outputQueues = plugin.getElementsByTagName("outputqueue");
		if (outputQueues != null && outputQueues.getLength() > 0) {
			for (int i = 0; i < outputQueues.getLength(); ++i) {
				Element outputQueue = (Element) outputQueues.item(i);
				String queue = outputQueue.getTextContent();
				String newqueue;
				if (queueMap.containsKey(queue)) {
					newqueue = (String) queueMap.get(queue);
				} else if (queue.startsWith("output")) {
					newqueue = this.findValueByPrefix(queueMap,
							pluginletId + "_" + queue);
				} else {
					newqueue = (String) queueMap.get(queue);
				}

				outputQueue.setTextContent(newqueue);
			}
		}

	}

	/**
	 * When no key matches, the search text itself comes back, for example "ab12cd34_output1", and
	 * it ends up as the queue name.
	 */
	private String findValueByPrefix(Map queueMap, String queue) {
		Iterator it = queueMap.entrySet().iterator();

		Map.Entry en;
		do {
			if (!it.hasNext()) {
				return queue;
			}

			en = (Map.Entry) it.next();
		} while (!((String) en.getKey()).startsWith(queue));

		return (String) en.getValue();
	}

	private String findValueBySuffix(Map queueMap, String queue) {
		Iterator it = queueMap.entrySet().iterator();

		Map.Entry en;
		do {
			if (!it.hasNext()) {
				return queue;
			}

			en = (Map.Entry) it.next();
		} while (!((String) en.getKey()).endsWith(queue));

		return (String) en.getValue();
	}

	/**
	 * Acts only when the plugin has at least one descendant prop. The name used is DISPLAY_NAME's
	 * value if it is non-blank, otherwise the description, otherwise the plugin id, which is by
	 * now a UUID. For example, pluginlet Sync with description "Load orders" gives
	 * "Pluginlet(Sync)Load orders". Every DISPLAY_NAME prop is overwritten, or a new one is
	 * appended for readPlugin to pick up.
	 */
	private void setPluginletDisplayName(Element plugin, String pluginletName, Document pluginletDoc) {
		NodeList props = plugin.getElementsByTagName("prop");
		String pluginid = plugin.getAttribute("id");
		if (props != null && props.getLength() > 0) {
			boolean foundDisplayName = false;
			String existingDisplayName = "";
			String existingDescription = "";

			int propobj;
			Element val;
			String name;
			for (propobj = 0; propobj < props.getLength(); ++propobj) {
				val = (Element) props.item(propobj);
				name = val.getAttribute("name");
				if (name.equals("DISPLAY_NAME")) {
					existingDisplayName = val.getAttribute("value");
					foundDisplayName = true;
				} else if (name.equals("description")) {
					existingDescription = val.getAttribute("value");
				}
			}

			String displayName = "";
			if (existingDescription != null && !existingDescription.trim().isEmpty()) {
				displayName = existingDescription;
			}

			if (existingDisplayName != null && !existingDisplayName.trim().isEmpty()) {
				displayName = existingDisplayName;
			}

			if (displayName.isEmpty()) {
				displayName = pluginid;
			}

			if (foundDisplayName) {
				for (propobj = 0; propobj < props.getLength(); ++propobj) {
					val = (Element) props.item(propobj);
					name = val.getAttribute("name");
					if (name.equals("DISPLAY_NAME")) {
						val.setAttribute("value", "Pluginlet(" + pluginletName + ")" + displayName);
					}
				}
			} else {
				val = pluginletDoc.createElement("prop");
				plugin.appendChild(val);
				val.setAttribute("name", "DISPLAY_NAME");
				val.setAttribute("value", "Pluginlet(" + pluginletName + ")" + displayName);
			}
		}

	}

	/**
	 * Every reader, writer, transformer and cdc element gets a random UUID, and each plugin's id
	 * is rewritten through the old-to-new map so it still points at its element.
	 */
	private void remapPluginIds(Document pluginletDoc) {
		HashMap uuidMap = new HashMap();
		this.assignUuids(uuidMap, pluginletDoc.getElementsByTagName("reader"));
		this.assignUuids(uuidMap, pluginletDoc.getElementsByTagName("writer"));
		this.assignUuids(uuidMap, pluginletDoc.getElementsByTagName("transformer"));
		this.assignUuids(uuidMap, pluginletDoc.getElementsByTagName("cdc"));
		NodeList plugins = pluginletDoc.getElementsByTagName("plugin");

		for (int i = 0; i < plugins.getLength(); ++i) {
			Element plugin = (Element) plugins.item(i);
			String idrefuid = plugin.getAttribute("id").trim();
			plugin.setAttribute("id", (String) uuidMap.get(idrefuid));
		}
	}

	private void assignUuids(Map uuidMap, NodeList nl) {
		for (int i = 0; i < nl.getLength(); ++i) {
			Element el = (Element) nl.item(i);
			String id = el.getAttribute("id").trim();
			String uuid = UUID.randomUUID().toString();
			el.setAttribute("id", uuid);
			uuidMap.put(id, uuid);
		}

	}

	/**
	 * Reads the attribute from the first element with the tag, and returns "" when there is no
	 * such element.
	 */
	public String getTagAttribute(String tag, String attribute) {
		NodeList nl = this.document.getElementsByTagName(tag);
		if (nl != null && nl.getLength() >= 1) {
			Element el = (Element) nl.item(0);
			String value = el.getAttribute(attribute);
			return value == null ? "" : value;
		} else {
			return "";
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(ex) so the
		// compiler accepts the method's exit.
		throw (T) thrown;
	}
}
