/*
 * Parses a data-flow XML string into a map from plugin id to DMPlugin, with each plugin's
 * successor ids and column names filled in. The string entry point builds a JDOM document and
 * hands its "wrapper" child to the Element overload. That overload links plugins through queue
 * names, using findReader for readers and findWriter for writers. Every other root child then goes
 * to addPluginColumn, which attaches column names to the plugin already in the map under the same
 * id. So column elements must follow the wrapper in the document, and a later wrapper would
 * replace the whole map.
 */
package com.lanmeren.trinity.lib.impactanalysis;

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

public class DMParser {

	/**
	 * Makes an I_READER plugin for each element typed "reader", then links it in two passes. The
	 * first pass adds any plugin whose inputqueue text equals the reader's queue; the second adds
	 * the writer whose queue equals it. Example: reader R1 with queue q1, transformer T1 with
	 * inputqueue q1 and writer W1 with queue q1 gives R1 the next ids [T1, W1].
	 */
	public static List<DMPlugin> findReader(String jobStepId, List<Element> pluginList) throws JDOMException {
		// first search all the reader plugin and write the information in the reader
		List<DMPlugin> readerList = new ArrayList<DMPlugin>();
		for(Element elm: pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			
			// found out the Reader and find out the next plugin
			if("reader".equals(type)) {
				DMPlugin plugin = new DMPlugin();
				plugin.setId(id);
				plugin.setClassName(elm.getAttributeValue("class"));
				plugin.setJobStepId(jobStepId);
				plugin.setConnectionuid(elm.getChildText("connectionuid"));
				plugin.setQueue(elm.getChildText("queue"));
				plugin.setPluginType(DMPluginType.I_READER);
				
				List<Element> propElm = elm.getChildren("prop");
				for(Element prop: propElm) {
					plugin.addProperty(prop.getAttributeValue("name"), prop.getAttributeValue("value"));
				}
				readerList.add(plugin);
			}
		}
		
		// search input queue and assign next plugin to Reader Plugin
		Map<String,String> inQueueMap = new HashMap<String,String>();
		// search the next plugin for each plugin
		for(Element elm: pluginList) {
			String id = elm.getAttributeValue("id");
			List<Element> inQueueList = elm.getChildren("inputqueue");
			for(Element inQueueElm: inQueueList) {
				String inQueue = inQueueElm.getValue();
				for(DMPlugin plugin: readerList) {
					String queue = plugin.getQueue();
					
					// A reader with no queue child never matches here, and the break stops an
					// input queue from linking to more than the first reader that shares it.
					if(queue != null && queue.equals(inQueue)) {
						plugin.addNextPluginId(id);
						break;
					}
				}
			}
		}
		
		Map<String,String> writerMap = new HashMap<String,String>();
		// create writer map
		for(Element elm: pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			if("writer".equals(type)) {
				String queue = elm.getChildText("queue");
				// Keyed by queue, so when two writers share a queue only the later one is kept.
				// HashMap accepts a null key, so a writer without a queue child is stored under
				// null and links to every reader whose queue is also null.
				writerMap.put(queue, id);
			}
		}
		
		// a reader whose queue is a writer's queue points to that writer
		for(DMPlugin plugin: readerList) {
			String queue = plugin.getQueue();
			if(writerMap.containsKey(queue)) {
				plugin.addNextPluginId(writerMap.get(queue));
			}
		}
		
		return readerList;
	}
	
	/**
	 * Writers get neither a queue nor next ids, so in the plugin graph they are end points.
	 */
	public static List<DMPlugin> findWriter(String jobStepId, List<Element> pluginList) {
		List<DMPlugin> writerList = new ArrayList<DMPlugin>();
		for(Element elm: pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			
			if("writer".equals(type)) {
				DMPlugin plugin = new DMPlugin();
				plugin.setId(id);
				plugin.setClassName(elm.getAttributeValue("class"));
				plugin.setJobStepId(jobStepId);
				plugin.setConnectionuid(elm.getChildText("connectionuid"));
				plugin.setPluginType(DMPluginType.I_WRITER);
				
				List<Element> propElm = elm.getChildren("prop");
				for(Element prop: propElm) {
					plugin.addProperty(prop.getAttributeValue("name"), prop.getAttributeValue("value"));
				}
				writerList.add(plugin);
			}
		}
		
		return writerList;
	}	
	
	/**
	 * Readers go into the map first and writers last, so a writer whose id repeats another
	 * plugin's id replaces it. Every other plugin element gets its next ids from the queue map
	 * built below.
	 */
	public static Map<String, DMPlugin> createPlugin(String jobStepId, Element wrapperElm) throws JDOMException {
		// Map to store all the Plugin information
		Map<String, DMPlugin> map = new HashMap<String, DMPlugin>();

		List<Element> pluginList = wrapperElm.getChildren("plugin");
		// find all the readers and their next plugin ids
		List<DMPlugin> readerList = findReader(jobStepId, pluginList);

		for(DMPlugin readerPlugin: readerList) {
			map.put(readerPlugin.getId(), readerPlugin);
		}
		
		// go through all the plugin and add the path 
		// find the input queue 
		Map<String,String> inQueueMap = new HashMap<String,String>();
		for(Element elm: pluginList) {
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			
			if("transformer".equals(type) || "cdc".equals(type)) {
				List<Element> inList = elm.getChildren("inputqueue");
				for(Element inElm: inList) {
					// The map goes from a queue name to the id of the plugin that consumes it.
					// When several plugins consume the same queue, the one later in document order
					// overwrites the earlier, so only one consumer is kept.
					inQueueMap.put(inElm.getValue(),id);
				}
			}
			else if("writer".equals(type)) {
				inQueueMap.put(elm.getChildText("queue"),id);
			}
		}
		
		// Elements of any type other than reader or writer are added here. If the type is not
		// transformer or cdc, the plugin type stays 0.
		for(Element elm: pluginList) {
			DMPlugin plugin = new DMPlugin();
			
			String id = elm.getAttributeValue("id");
			String type = elm.getAttributeValue("type");
			// skip Reader and Writer
			if("reader".equals(type) || "writer".equals(type)) {
				continue;
			}

			// if Plugin is a Transformer or cdc, set type to I_TRANSFORMER
			if("transformer".equals(type) || "cdc".equals(type)) {
				plugin.setPluginType(DMPluginType.I_TRANSFORMER);
			}
			plugin.setId(id);
			
			String conUid = elm.getChildText("connectionuid");
			// A missing connectionuid becomes an empty string here, while readers and writers keep
			// null. createMetarelation writes both cases as "".
			if(conUid==null) {
				conUid = "";
			}
			plugin.setConnectionuid(conUid);
			plugin.setClassName(elm.getAttributeValue("class"));
			plugin.setJobStepId(jobStepId);
			
			elm.getChildText("queue");
			
			// fill out nextPluginId
			List<Element> outList = elm.getChildren("outputqueue");
			for(Element outElm: outList) {
				String nextId = inQueueMap.get(outElm.getValue());
				// An output queue that no plugin consumes adds a null id. createMetarelationList
				// skips it when the id has no plugin in the map.
				plugin.addNextPluginId(nextId);
			}
			
			List<Element> propElm = elm.getChildren("prop");
			for(Element prop: propElm) {
				plugin.addProperty(prop.getAttributeValue("name"), prop.getAttributeValue("value"));
			}
			
			map.put(id, plugin);
		}
		
		List<DMPlugin> writerList = findWriter(jobStepId, pluginList);
		for(DMPlugin writerPlugin: writerList) {
			map.put(writerPlugin.getId(), writerPlugin);
		}
		
		
		return map;
	}
	
	/**
	 * Chooses a branch by element name, not by the type attribute. Elements named anything other
	 * than transformer, cdc, reader or writer add nothing.
	 */
	private static void addPluginColumn(Map<String, DMPlugin> pluginMap, Element elm) {
		Element colMetaElm;
		List<Element> colElmList;
		DMPlugin plugin;
		String id = elm.getAttributeValue("id");
		String name = elm.getName();
		
		if("transformer".equals(name) || "cdc".equals(name)) {
			// Transformers have input column
			colMetaElm = elm.getChild("column-meta-input");
			
			// fall back to column-meta
			if(colMetaElm == null) {
				colMetaElm = elm.getChild("column-meta");
			}
			
			colElmList = colMetaElm.getChildren("column");
			
			plugin = pluginMap.get(id);
			for(Element colElm: colElmList) {
				// cdc columns are added as both inputs and outputs, so a cdc plugin passes its
				// input columns straight through.
				plugin.addInputsColumnName(colElm.getAttributeValue("name"));
				
				// cdc puts its columns to both input and output
				if("cdc".equals(name)) {
					plugin.addOutputColumnName(colElm.getAttributeValue("name"));
				}
			}
			
			colMetaElm = elm.getChild("column-meta-output");
			
			if(colMetaElm != null) {
				List<Element> outColList = colMetaElm.getChildren("column");
				plugin = pluginMap.get(id);
				for(Element colElm: outColList) {
					String colName = colElm.getAttributeValue("name");
					String rule = colElm.getAttributeValue("rule");
					// The output name is added once for each input column whose name occurs
					// anywhere in the rule text, or once if none occurs. Example: inputs [A, AB]
					// and rule "AB*2" match both, because "A" is a substring of "AB", so the
					// output is added twice.
					if(rule != null && rule.length() > 0) {
						List<String> inColList = plugin.getInputColumnNames();
						boolean findCol = false;
						for(String inCol: inColList) {
							if(rule.indexOf(inCol)!= -1) {
								plugin.addOutputColumnName(colName);
								findCol = true;
							}
						}
						
						if(!findCol) {
							plugin.addOutputColumnName(colName);
						}
					}
					else {
						plugin.addOutputColumnName(colName);
					}
				}
			}
		}
		else if("reader".equals(name) || "writer".equals(name)) {
			// Reader and Writer have input column
			colMetaElm = elm.getChild("column-meta");
			// A reader or writer without column-meta stays in the map with no columns.
			if(colMetaElm == null) {
				return;
			}
			colElmList = colMetaElm.getChildren("column");
			
			plugin = pluginMap.get(id);
			for(Element colElm: colElmList) {
				// put input columns to Plugin
				plugin.addInputsColumnName(colElm.getAttributeValue("name"));
			}
		}
	}
	
	/**
	 * Get plugin map from given DataFlow XML
	 * 
	 * @param jobStepId
	 * @param dmXml
	 * @return Map<String, DMPlugin>
	 * @throws JDOMException
	 * @throws IOException 
	 */
	public static Map<String, DMPlugin> createPlugin(String jobStepId, String dmXml) throws JDOMException, IOException {
		// A null string gives an empty map and no parse.
		Map<String, DMPlugin> map = new HashMap<String, DMPlugin>();
		
		if(dmXml==null)
			return map;
		
		// Trimming drops whitespace ahead of the XML declaration, which the parser would otherwise
		// reject.
		dmXml = dmXml.trim();
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(dmXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(in);
			Element rootElm = doc.getRootElement();
			
			List<Element> childList = rootElm.getChildren();
			for(Element elm: childList) {
				String name = elm.getName();
				
				if("wrapper".equals(name)) {
					// The wrapper's result replaces the map that column elements are matched
					// against, so only column elements after it find their plugins.
					map = createPlugin(jobStepId, elm);
					continue;
				}
				
				// add the column information of each plugin
				DMParser.addPluginColumn(map,elm);
			}
		} catch (JDOMException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		finally{
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		return map;
	}
}
