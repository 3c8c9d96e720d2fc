/*
 * Turns one VODataManagement object into an XML string by building a DOM tree and serializing it.
 * A dm element inside trinity holds licenses, then a wrapper with one statistics element, one
 * plugin element per plugin and one dataqueue element per data-queue entry. Each plugin's raw
 * plugin_xml text is parsed by stringToNode, and its root is copied into dm as well. Output-queue
 * maps pass through sortMap, so their numbered ids follow the numeric suffix of each key.
 * Parser-configuration and transformer failures are logged and yield an empty string.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DMXMLGenerator {
	private VODataManagement dm;

	public DMXMLGenerator(VODataManagement dm) {
		this.dm = dm;
	}

	/**
	 * Returns the serialized document with UTF-8 as the declared output encoding, or an empty
	 * string when the DOM builder or transformer cannot be set up or fails.
	 */
	public String generateXML() {
		// The check is made here, not in the constructor, so a generator built with null fails
		// only on first use.
		if (dm == null) {
			throw new NullPointerException("Data Management Value Object not complete.");
		}
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		
		try {
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			 
			Element rooti = doc.createElement("trinity");
			doc.appendChild(rooti); 
			
			Element root = doc.createElement("dm");
			rooti.appendChild(root); 


		
				// The licenses element is added even when the license list is null, so the output
				// always has it, possibly empty.
				Element ele_licenses = doc.createElement("licenses");
				root.appendChild(ele_licenses);	
				List<VOLicense> licenseList=dm.getLicenses();
				
				if(licenseList!=null)
				{
					for (VOLicense licnese: licenseList) {
						Element ele_license = doc.createElement("license");
						ele_licenses.appendChild(ele_license);
						ele_license.setAttribute("id", licnese.getId());
						ele_license.setTextContent(licnese.getKey());
					}
				}
		
			Element ele_wrapper = doc.createElement("wrapper");
			root.appendChild(ele_wrapper);
		
			// All six attributes come straight from the value object; udpPort is written under the
			// attribute name port.
			Element ele_statistic = doc.createElement("statistics");
			ele_wrapper.appendChild(ele_statistic);
			ele_statistic.setAttribute("server", dm.getServer());
			ele_statistic.setAttribute("port", dm.getUdpPort());
			ele_statistic.setAttribute("tcpport", dm.getTcpPort());
			ele_statistic.setAttribute("taskuid", dm.getTaskuid());
			ele_statistic.setAttribute("jobuid", dm.getJobuid());
			ele_statistic.setAttribute("stepuid", dm.getStepuid());

		
			// The plugin list must not be null here; an empty list gives a wrapper with only
			// statistics and data queues.
			List<VOPlugin> pluginList = dm.getPlugin();
			for (VOPlugin plugin : pluginList) {
				Element ele_plugin = doc.createElement("plugin");
				ele_wrapper.appendChild(ele_plugin);
				String plugin_id=plugin.getPlugin_id();
				String plugin_type=plugin.getPlugin_type();
				ele_plugin.setAttribute("type", plugin_type);
				ele_plugin.setAttribute("id", plugin_id);
				ele_plugin.setAttribute("class", plugin.getPlugin_class());
				ele_plugin.setAttribute("jar", plugin.getPlugin_jar());
				// The type is compared trimmed and case-insensitively. For other types, a
				// non-empty queue map is used alone and written as queue elements without ids, and
				// input and output queues are used only when it is null or empty. Transformer and
				// cdc plugins always use input and output queues and number both.
				if(!plugin_type.trim().equalsIgnoreCase("transformer") && !plugin_type.trim().equalsIgnoreCase("cdc") ) 
				{
					if(plugin.getQueue()!=null && plugin.getQueue().size()>0)
					{
						 for(String key:plugin.getQueue().keySet())
						{
							Element outputElem = doc.createElement("queue");
							outputElem.setTextContent(plugin.getQueue().get(key));
							ele_plugin.appendChild(outputElem);
						}
					}
					else 
					{
						if(plugin.getInputQueue()!=null && plugin.getInputQueue().size()>0)
						{
							 // Input queues in this branch get no id attribute and appear in
							 // HashMap iteration order.
							 for(String key:plugin.getInputQueue().keySet())
							{
								Element inputElem = doc.createElement("inputqueue");
								inputElem.setTextContent(plugin.getInputQueue().get(key));
								ele_plugin.appendChild(inputElem);
							}
						}
						
						// Sorting makes the ids follow the key numbers: keys outputqueue10,
						// outputqueue2 and outputqueue1 get ids 2, 1 and 0.
						Map<String, String> outputQueueMap = sortMap(plugin.getOutputQueue());
						if(outputQueueMap!=null && outputQueueMap.size()>0)
						{
							int nid=0;
							 for(String key:outputQueueMap.keySet())
							{
								Element outputElem = doc.createElement("outputqueue");
								outputElem.setAttribute("id", nid+"");
								outputElem.setTextContent(outputQueueMap.get(key));
								ele_plugin.appendChild(outputElem);
								nid++;
							}
						}
					}
				}
				else 
				{
					if(plugin.getInputQueue()!=null && plugin.getInputQueue().size()>0)
					{
						// These ids count in HashMap iteration order, because the input queue map
						// is not sorted.
						int nid=0;
						 for(String key:plugin.getInputQueue().keySet())
						{
							Element inputElem = doc.createElement("inputqueue");
							inputElem.setAttribute("id", nid+"");
							inputElem.setTextContent(plugin.getInputQueue().get(key));
							ele_plugin.appendChild(inputElem);
							nid++;
						}
					}
					Map<String, String> sortOutputMap = sortMap(plugin.getOutputQueue());
					if(sortOutputMap!=null && sortOutputMap.size()>0)
					{
						int nid=0;
						for(String key:sortOutputMap.keySet())
						{
							Element outputElem = doc.createElement("outputqueue");
							outputElem.setAttribute("id", nid+"");
							outputElem.setTextContent(sortOutputMap.get(key));
							ele_plugin.appendChild(outputElem);
							nid++;	
						}
					}
				}
				
				if(plugin.getConnectionuid()!=null&& plugin.getConnectionuid().length()>0){
					Element ele_connection = doc.createElement("connectionuid");
					ele_plugin.appendChild(ele_connection);
					ele_connection.setTextContent(plugin.getConnectionuid());
				}
				
				// Each property becomes a prop element with name and value attributes; the
				// property list must not be null.
				List<VOProperty> propertyList = plugin.getPlugin_prop();
				for (VOProperty property : propertyList) {
					Element ele_property = doc.createElement("prop");
					ele_plugin.appendChild(ele_property);
					ele_property.setAttribute("name", property.getProp_name());
					ele_property.setAttribute("value", property.getProp_value());
				}
				
				VOXMLMeta xmlmeta = plugin.getXmlMeta();
				if(xmlmeta!=null){
					String type = xmlmeta.getType();
					// The meta type string is used as the element name, so it must be a legal XML
					// name; only xml-meta-output and xml-meta-input get attributes or children.
					Element ele_xmlmeta = doc.createElement(type);
					ele_plugin.appendChild(ele_xmlmeta);
					
					if("xml-meta-output".equals(type)){
						ele_xmlmeta.setAttribute("id", xmlmeta.getId());
						ele_xmlmeta.setAttribute("select", xmlmeta.getSelect());
						String content = xmlmeta.getCDATA();
						// As CDATA, characters such as < in the content are written without
						// escaping.
						CDATASection cdata = doc.createCDATASection(content);
						ele_xmlmeta.appendChild(cdata);
					}else if("xml-meta-input".equals(type)){
						ele_xmlmeta.setAttribute("select", xmlmeta.getSelect());
						List<VOXMLMetaColumn> list = xmlmeta.getColumn();
						Element ele_column = null;
						for(VOXMLMetaColumn column:list){
							ele_column= doc.createElement("column");
							ele_xmlmeta.appendChild(ele_column);
							ele_column.setAttribute("id", column.getId());
							ele_column.setAttribute("name", column.getName());
							ele_column.setAttribute("select", column.getSelect());
						}
					}
				}

				
				// importNode makes a deep copy owned by doc, which appendChild needs because the
				// parsed root belongs to another Document. The copy goes under dm, not under the
				// plugin element. stringToNode returns null when parsing fails, so plugin_xml must
				// be well-formed XML.
				Node newStuff = doc.importNode(stringToNode(plugin.getPlugin_xml()).getDocumentElement(), true);
				root.appendChild(newStuff);
			}
			
			
			// Only the id, class, size, leftendname and rightendname entries of each inner map are
			// read, and the outer key is not written; these elements follow all plugin elements in
			// the wrapper.
			Set<String> dataQueueSet = dm.getDataQueue().keySet();
			Iterator dataQueueItor = dataQueueSet.iterator();
			while (dataQueueItor.hasNext()) {
				String key = (String) dataQueueItor.next();
				HashMap<String, String> dataQmap = dm.getDataQueue().get(key);
				String id = dataQmap.get("id");
				String clas = dataQmap.get("class");
				String size = dataQmap.get("size");
				String leftendname= dataQmap.get("leftendname");
				String rightendname = dataQmap.get("rightendname");
				
				Element ele_dataqueue = doc.createElement("dataqueue");
				ele_dataqueue.setAttribute("id", id);
				ele_dataqueue.setAttribute("class",clas);
				ele_dataqueue.setAttribute("size",size);
				ele_dataqueue.setAttribute("leftendname",leftendname);
				ele_dataqueue.setAttribute("rightendname",rightendname);
				ele_wrapper.appendChild(ele_dataqueue);
			}

			TransformerFactory transfac = TransformerFactory.newInstance();
			// The JAXP accessExternalDTD property set to an empty string allows no protocol for
			// fetching external DTDs during the transform.
			transfac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			String xmlString = sw.toString();
			return xmlString;
			
		} catch (ParserConfigurationException e) {
			JCSLog.error(DMXMLGenerator.class, e);
		} catch (TransformerConfigurationException e) {
			JCSLog.error(DMXMLGenerator.class, e);
		} catch (TransformerException e) {
			JCSLog.error(DMXMLGenerator.class, e);
		}
		return "";
	}

	/**
	 * Parses a whole XML document from a string with DOCTYPE declarations rejected. It returns
	 * null if the parser cannot be configured, the text is not well-formed or reading fails, and
	 * it prints and logs the error under DMParser.
	 */
	public Document stringToNode(String xmlString) {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document node = null;
		try {
			/* reject any DOCTYPE declaration in the XML */
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
					true);

			DocumentBuilder b = f.newDocumentBuilder();
			/* use an empty error handler so the parser reports no error messages */
			ErrorHandler h = new EmptyErrorHandler();
			// Reports passed to the handler are dropped, so failures reach the catch blocks only
			// as exceptions thrown by parse.
			b.setErrorHandler(h);
			node = b.parse(new InputSource(new StringReader(xmlString)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			JCSLog.error(DMParser.class, e);
		} catch (SAXException e) {
			e.printStackTrace();
			JCSLog.error(DMParser.class, e);
		} catch (IOException e) {
			e.printStackTrace();
			JCSLog.error(DMParser.class, e);
		}
		return node;
	}
	
	/* empty error handler */
	private static class EmptyErrorHandler implements ErrorHandler {
		public void error(SAXParseException arg0) throws SAXException {
		}

		public void fatalError(SAXParseException arg0) throws SAXException {
		}
		public void warning(SAXParseException arg0) throws SAXException {
		}
		
	}
	
	/**
	 * Returns a LinkedHashMap with the same entries, ordered by the integer left after removing
	 * the first outputqueue from each key, or null for a null map. A key with no integer there
	 * sorts as 0, and the stable sort keeps equal numbers in keySet order. For example,
	 * outputqueue3, outputqueue1 and other come out as other, outputqueue1, outputqueue3.
	 */
	private Map<String, String> sortMap(Map<String, String> sourceMap) {
		if(null == sourceMap) {
			return null;
		}
		
		Map<String, String> retMap = new LinkedHashMap<String, String>();
		
		List<String> sortList = new ArrayList<String>(sourceMap.keySet());
		Collections.sort(
			sortList,
			new Comparator<String>() {
				public int compare(String str1, String str2) {
					Integer v1 = 0, v2 = 0;
					try {
						v1 = Integer.valueOf(str1.replaceFirst("outputqueue", ""));
					} catch(NumberFormatException ex) {
						
					}
					try {
						v2 = Integer.valueOf(str2.replaceFirst("outputqueue", ""));
					} catch(NumberFormatException ex) {
						
					}
					return v1.compareTo(v2);
				}
			}
		);
		
		for(String key : sortList) {
			retMap.put(key, sourceMap.get(key));
		}
		
		return retMap;
	}
}
