/*
 * Turns a DM job-step XML document into a map of DMPlugin objects keyed by plugin id, with each
 * plugin's properties, links to the plugins that follow it and its column names. The string
 * overload parses the XML and walks the root's children in document order. A "wrapper" child is
 * passed to the Element overload, which builds the plugins from its "plugin" elements and links
 * them by matching queue names. Every other child is passed to addPluginColumn, which adds column
 * names to a plugin already in the map, so the wrapper has to come before those children.
 */
package com.lanmeren.trinity.impactanalysis.util;

import com.lanmeren.trinity.impactanalysis.service.DMPluginType;
import com.lanmeren.trinity.impactanalysis.vo.DMPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description DMParser Class, parse DM XML to plugins
 */
public class DMParser {

	private static Logger log = LoggerFactory.getLogger(DMParser.class);

	/**
	 * Builds one I_READER plugin per "reader" element, then links each reader to its successors by
	 * queue name. A reader gets another plugin's id when that plugin lists the reader's queue as
	 * an "inputqueue". It also gets a writer's id when the writer's "queue" matches the reader's
	 * queue.
	 */
	public static List<DMPlugin> findReader(String jobStepId, List<Element> pluginList) {
		List<DMPlugin> readerList = new ArrayList<DMPlugin>();
		for (Element elm : pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			if ("reader".equals(type)) {
				DMPlugin plugin = new DMPlugin();
				
				plugin.setId(id);
				plugin.setClassName(elm.getAttributeValue("class"));
				plugin.setJobStepId(jobStepId);
				
				plugin.setConnectionuid(elm.getChildText("connectionuid"));
				plugin.setQueue(elm.getChildText("queue"));
				
				// reader
				plugin.setPluginType(DMPluginType.I_READER);
				
				List<Element> propElm = elm.getChildren("prop"); //$NON-NLS-1$
				for (Element prop : propElm) {
					plugin.addProperty(prop.getAttributeValue("name"),
							prop.getAttributeValue("value"));
				}
				
				readerList.add(plugin);
			} 
		}
		
		// Second pass over every element, whatever its type, so that any consumer of a reader's
		// queue is linked to that reader.
		for (Element elm : pluginList) {
			String id = elm.getAttributeValue("id");
			
			List<Element> inQueueList = elm.getChildren("inputqueue");
			for(Element inQueueElm: inQueueList) {
				String inQueue = inQueueElm.getValue();
				for(DMPlugin plugin: readerList) {
					String queue = plugin.getQueue();
					if(queue != null && queue.equals(inQueue)) {
						plugin.addNextPluginId(id);
						// Only the first reader in list order with this queue gets the link, even
						// if several readers share the queue.
						break;
					}
				}
			}
			
		}
		
		// Maps each writer's queue to its id. When two writers share a queue, the later one in
		// document order overwrites the earlier one.
		Map<String, String> writerMap = new HashMap<String, String>();
		for (Element elm : pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			if ("writer".equals(type)) {
				String queue = elm.getChildText("queue");
				writerMap.put(queue, id);
				
			}
		}
		for(DMPlugin plugin: readerList) {
			String queue = plugin.getQueue();
			if(writerMap.containsKey(queue)) {
				plugin.addNextPluginId(writerMap.get(queue));
			}
		}
		return readerList;
	}
	
	/**
	 * Builds one I_WRITER plugin per "writer" element. Unlike readers, writers store no queue and
	 * get no next-plugin ids here.
	 */
	public static List<DMPlugin> findWriter(String jobStepId, List<Element> pluginList) {
		List<DMPlugin> writerList = new ArrayList<DMPlugin>();
		
		for (Element elm : pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			if ("writer".equals(type)) {
				DMPlugin plugin = new DMPlugin();
				plugin.setId(id);
				plugin.setClassName(elm.getAttributeValue("class"));
				plugin.setJobStepId(jobStepId);
				plugin.setConnectionuid(elm.getChildText("connectionuid"));
				
				// writer
				plugin.setPluginType(DMPluginType.I_WRITER);
				
				List<Element> propElm = elm.getChildren("prop"); //$NON-NLS-1$
				for (Element prop : propElm) {
					plugin.addProperty(prop.getAttributeValue("name"),
							prop.getAttributeValue("value"));
				}
				
				writerList.add(plugin);
				
			} 
		}
		
		return writerList;
	}

	/**
	 * Create all plugins of a Wrapper element
	 * 
	 * @param jobStepId
	 * @param wrapperElm
	 */
	public static Map<String, DMPlugin> createPlugin(String jobStepId, Element wrapperElm) {
		Map<String, DMPlugin> map = new HashMap<String, DMPlugin>();
		List<Element> elementList = wrapperElm.getChildren("plugin");
		// Readers go in first, so a later element with the same id replaces the reader in the map.
		List<DMPlugin> readerPluginList = findReader(jobStepId, elementList);
		for(DMPlugin readerPlugin: readerPluginList) {
			map.put(readerPlugin.getId(), readerPlugin);
		}
		
		// Maps each queue name to the transformer, cdc or writer that consumes it. When several
		// consume one queue, the last in document order wins.
		Map<String, String> inQueueMap = new HashMap<String, String>();
		for(Element elm: elementList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			if("transformer".equals(type) || "cdc".equals(type)) {
				List<Element> inList = elm.getChildren("inputqueue");
				for(Element inElm:inList) {
					inQueueMap.put(inElm.getValue(), id);
				}
			} else if("writer".equals(type)) {
				inQueueMap.put(elm.getChildText("queue"), id);
			}
		}
		
		// Builds every element that is neither reader nor writer. Transformer and cdc outputs are
		// linked through inQueueMap to whatever consumes their "outputqueue" values.
		for (Element elm : elementList) {
			// collect plugin
			DMPlugin plugin = new DMPlugin();

			String id = elm.getAttributeValue("id");

			String type = elm.getAttributeValue("type");
			if ("reader".equals(type) || "writer".equals(type)) {
				//already collected, skip
				continue;
			} else {
				
				// Elements of any other type keep DMPlugin's default plugin type and are still
				// added to the map.
				if ("transformer".equals(type) || "cdc".equals(type)) {
					// intermediate node
					plugin.setPluginType(DMPluginType.I_TRANSFORMER);
				}
				
				plugin.setId(id);
				String conUid = elm.getChildText("connectionuid");
				// A missing "connectionuid" child is stored as an empty string instead of null.
				plugin.setConnectionuid(conUid==null?"":conUid);

				plugin.setClassName(elm.getAttributeValue("class"));
				plugin.setJobStepId(jobStepId);

				List<Element> outList = elm.getChildren("outputqueue");
				for(Element outElm: outList) {
					// An output queue that no transformer, cdc or writer reads gives a null id.
					// createMetarelationList skips ids not found in the map.
					String nextId = inQueueMap.get(outElm.getValue());
					plugin.addNextPluginId(nextId);
				}
				
				List<Element> propElm = elm.getChildren("prop");
				for (Element prop : propElm) {
					plugin.addProperty(prop.getAttributeValue("name"),
							prop.getAttributeValue("value"));
				}

				map.put(id, plugin);
			}

		}
		
		// Writers are added last, so a writer replaces any earlier plugin with the same id.
		List<DMPlugin> writerPluginList = findWriter(jobStepId, elementList);
		for(DMPlugin writerPlugin: writerPluginList) {
			map.put(writerPlugin.getId(), writerPlugin);
		}
		
		return map;
	}
	
	/**
	 * Adds column names to the plugin whose id matches the element's "id" attribute. The element's
	 * tag name picks the branch, not a "type" attribute, and tag names other than transformer,
	 * cdc, reader or writer are ignored.
	 */
	private static void addPluginColumn(Map<String, DMPlugin> pluginMap, Element elm) {
		String id = elm.getAttributeValue("id");
		String name = elm.getName();
		
		if("transformer".equals(name) || "cdc".equals(name)) {
			// Input columns come from "column-meta-input" when present, otherwise from
			// "column-meta".
			Element colMetaElm = elm.getChild("column-meta-input");
			if(colMetaElm == null) {
				colMetaElm = elm.getChild("column-meta");
			}
			List<Element> colElmList = colMetaElm.getChildren("column");
			DMPlugin plugin = pluginMap.get(id);
			for(Element colElm: colElmList) {
				plugin.addInputsColumnName(colElm.getAttributeValue("name"));
				// CDC passes its input columns through as output columns
				if ("cdc".equals(name)) {
					plugin.addOutputColumnName(colElm.getAttributeValue("name"));
				}
			}
			
			colMetaElm = elm.getChild("column-meta-output");
		
			if(colMetaElm != null) {
				List<Element> outColList = colMetaElm.getChildren("column");
				
				//collect the output columns, checking each rule against the input columns
				plugin = pluginMap.get(id);
				for(Element colElm: outColList) {
					String colName = colElm.getAttributeValue("name");
					String rule = colElm.getAttributeValue("rule");
					// An output column with a rule is added once for each input column name found
					// as a substring of the rule. For example, rule "a+b" with inputs a and b adds
					// the output name twice. If no input name matches, the output name is added
					// once.
					if(rule != null && rule.length() > 0) {
						//check whether the rule contains the input column
						List<String> inColList = plugin.getInputColumnNames();
						boolean findCol = false;
						for(String inCol: inColList) {
							if(rule.indexOf(inCol) != -1) {
								plugin.addOutputColumnName(colName);
								findCol = true;
							}
						}
						if(!findCol) {
							plugin.addOutputColumnName(colName);
						}
					} else {
						plugin.addOutputColumnName(colName);
					}
				}
			}

			
		} else if("reader".equals(name) ||"writer".equals(name)) {
			// Readers and writers only get input columns. If the element has no "column-meta", the
			// plugin is left unchanged.
			Element colMetaElm = elm.getChild("column-meta");
			if(colMetaElm == null) {
				return ;
			}
			List<Element> colElmList = colMetaElm.getChildren("column");
			DMPlugin plugin = pluginMap.get(id);
			for(Element colElm: colElmList) {
				plugin.addInputsColumnName(colElm.getAttributeValue("name"));
			}
		}
		
	}

	/**
	 * Create instances of all plugins(components) by DM xml string
	 * 
	 * @param jobStepId
	 * @param dmXml
	 * @return
	 */
	public static Map<String, DMPlugin> createPlugin(String jobStepId,
			String dmXml) {
		Map<String, DMPlugin> map = new HashMap<String, DMPlugin>();

		// Null or blank input gives an empty map without parsing.
		if (dmXml == null || dmXml.trim().isEmpty())
			return map;

		// trim surrounding whitespace
		dmXml = dmXml.trim();

		ByteArrayInputStream in = null;
		// Encodes the trimmed text as UTF-8 bytes so that SAXBuilder can read it as a stream.
		try {
			in = new ByteArrayInputStream(dmXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore, due to always has UTF-8
		}
		
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If parsing fails, a JDOMException or IOException is thrown here, before the loop.
			// The method then logs it and returns the still-empty map.
			Document doc = builder.build(in);

			Element rootElm = doc.getRootElement();

			List<Element> childList = rootElm.getChildren();

			// Children are handled in document order. A second "wrapper" replaces the whole map,
			// dropping columns added before it.
			for (Element elm : childList) {

				String name = elm.getName();

				if ("wrapper".equals(name)) {
					map = createPlugin(jobStepId, elm);
				} else {
					addPluginColumn(map, elm);
				}

			}
		} catch (JDOMException e) {
			log.error("DMParser JDOMException, ", e);
		} catch (IOException e) {
			log.error("DMParser IOException, ", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
		
		
		return map;
	}

}
