/*
 * Turns a data-management XML string, or an Element serialized back to a string, into a DOM, then
 * walks that DOM to build a VODataManagement with licenses, wrapper properties, data queues and
 * plugins. The constructors parse at once, so getXMLDoc, parseDataMamangementXML and
 * getElementAttr only ever see a finished document, and a parse failure means no instance is
 * created. Each plugin element's type attribute chooses which of the reader, writer, transformer
 * or cdc element lists is searched for a matching id. getPlugin stores that element serialized as
 * text, and setColumnMeta copies its file and column entries into the plugin.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DMParser {
	
	private Document xml;
	private String xmlString;
	/**
	 * Stays false in the code shown, so parseXML always installs EmptyErrorHandler in place of the
	 * parser's default error reporting.
	 */
	private boolean printXMLSyntaxErrorMsgflag=false;
	
	public DMParser(String xml) throws ParserConfigurationException,SAXException,IOException{
		this.xmlString = xml;
		parseXML();
	}
	
	public DMParser(Element xml) throws TransformerException,ParserConfigurationException,SAXException,IOException{
		TransformerFactory transfac = TransformerFactory.newInstance();
        // An empty value allows no protocol for fetching external DTDs while the element is
        // serialized.
        transfac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD",""); 
		Transformer trans = transfac.newTransformer();
        trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(xml);

        // The element is written out with a UTF-8 declaration and then parsed again, so this
        // instance gets a Document of its own rather than sharing the caller's tree.
        trans.transform(source, result);
        xmlString = sw.toString();
        parseXML();
        
	}
	public Document getXMLDoc(){
		return xml;
	}
	
	private void parseXML() throws ParserConfigurationException,SAXException,IOException{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		 try {
			 // Disable DTD role to prevent XXE attack
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			if(!printXMLSyntaxErrorMsgflag){
				ErrorHandler h = new EmptyErrorHandler();
				b.setErrorHandler(h);
			}
			xml = b.parse(new InputSource(new StringReader(xmlString)));
		 }catch (ParserConfigurationException e) {
			 JCSLog.error(DMParser.class,e);
			 throw e;
		 }catch (SAXException e) {
			 JCSLog.error(DMParser.class,e);
			 throw e;
		 }catch (IOException e) {
			 JCSLog.error(DMParser.class,e);
			 throw e;
		 }
		 
	}
	
	public boolean isValidXML(){
		return (null!=xml);
	}
	
	/**
	 * Returns null when no document is held. getElementsByTagName searches every depth of the
	 * tree, so each lookup below also finds matching elements nested inside other sections.
	 */
	public VODataManagement parseDataMamangementXML() throws Exception{	
		if(null==xml){
			return null;
		}
		
		VODataManagement txml =  new VODataManagement();
		//parse licence
		Element licensesElem = (Element)xml.getElementsByTagName("licenses").item(0);
		NodeList licenselist = licensesElem.getElementsByTagName("license");
		if(null !=licenselist && licenselist.getLength()>0){
			List<VOLicense> list4license = new ArrayList<VOLicense>();
			for(int counter=0; counter < licenselist.getLength(); counter++){
				Element ele = (Element)licenselist.item(counter);
				// Each license keeps its id attribute and its full text content, including the
				// text of any child elements.
				VOLicense vo =  new VOLicense(ele.getAttribute("id"),ele.getTextContent());
				list4license.add(vo);
			}
			txml.setLicenses(list4license);
			
		}
		//parse wrapper
		Element wrapperElem = (Element)xml.getElementsByTagName("wrapper").item(0);
		// Like licenses, a wrapper element must exist. Its prop descendants go into a map keyed by
		// name, so a duplicate name keeps the last value.
		NodeList wproplist = wrapperElem.getElementsByTagName("prop");
		if(null !=wproplist && wproplist.getLength()>0){
			HashMap<String,String> map = new HashMap<String,String>();
			for(int counter=0; counter < wproplist.getLength(); counter++){
				Element ele = (Element)wproplist.item(counter);
				map.put(ele.getAttribute("name"), ele.getAttribute("value"));
			}
			txml.setProp(map);
		}
		
		// These lists cover the whole document. They are fetched once and searched by plugin id
		// for every plugin below.
		NodeList pluginlist = xml.getElementsByTagName("plugin");
		NodeList readerlist = xml.getElementsByTagName("reader");
		NodeList writerlist = xml.getElementsByTagName("writer");
		NodeList transformerlist = xml.getElementsByTagName("transformer");
		NodeList cdclist = xml.getElementsByTagName("cdc");
		
		// parsing DataQueue
		NodeList dataQueue = xml.getElementsByTagName("dataqueue");
		HashMap<String, HashMap<String, String>> dataQmap = new HashMap<String, HashMap<String, String>>();
		if(dataQueue.getLength() > 0){
			for(int count=0; count<dataQueue.getLength(); count++){
				Element elem = (Element)dataQueue.item(count);
				HashMap<String, String> map = new HashMap<String, String>();
				String id = elem.getAttribute("id");
				String clas = elem.getAttribute("class");
				String size = elem.getAttribute("size");
				String leftendname = elem.getAttribute("leftendname");
				String rightendname = elem.getAttribute("rightendname");
				if(null == leftendname){
					leftendname = "";
				}
				if(null == rightendname){
					rightendname = "";
				}
				map.put("id", id);
				map.put("class", clas);
				map.put("size", size);
				map.put("leftendname", leftendname);
				map.put("rightendname", rightendname);
				// Queues are keyed by their id attribute, so two queues with the same id leave
				// only the later one. The map is set even when it is empty.
				dataQmap.put(id, map);
			}
		}
		txml.setDataQueue(dataQmap);
		
		List<VOPlugin> list4plugin = new ArrayList<VOPlugin>();
		for(int counter=0; counter < pluginlist.getLength(); counter++){
			Element ele = (Element)pluginlist.item(counter);
			VOPlugin plugin;
			// The type is trimmed and compared without regard to case, so " Reader " selects the
			// reader branch. Any unrecognised type throws, which aborts the whole parse with no
			// partial result.
			if(ele.getAttribute("type").trim().equalsIgnoreCase("reader")){
				 plugin = VOPlugin.newReader();
				
				// When no reader element has this id, getPlugin returns an empty string, and
				// setColumnMeta leaves the plugin with an empty column list.
				plugin.setPlugin_xml(getPlugin(readerlist,ele.getAttribute("id")));
				setColumnMeta(plugin,readerlist,ele.getAttribute("id"));
			
			}else if(ele.getAttribute("type").trim().equalsIgnoreCase("writer")){
				plugin = VOPlugin.newWriter();
				plugin.setPlugin_xml(getPlugin(writerlist,ele.getAttribute("id")));
				setColumnMeta(plugin,writerlist,ele.getAttribute("id"));
				
			}else if(ele.getAttribute("type").trim().equalsIgnoreCase("transformer")){
				plugin = VOPlugin.newTransformer();
				plugin.setPlugin_xml(getPlugin(transformerlist,ele.getAttribute("id")));
				setColumnMeta(plugin,transformerlist,ele.getAttribute("id"));				
			
			}else if(ele.getAttribute("type").trim().equalsIgnoreCase("cdc")){
				plugin = VOPlugin.newCdc();
				plugin.setPlugin_xml(getPlugin(cdclist,ele.getAttribute("id")));
				setColumnMeta(plugin,cdclist,ele.getAttribute("id"));				
			}else{
				throw new Exception("Neither reader nor writer or transformer plugin type found.");
			}
			
			plugin.setPlugin_id(ele.getAttribute("id"));
			plugin.setPlugin_class(ele.getAttribute("class"));
			plugin.setPlugin_jar(ele.getAttribute("jar"));
			
			// Only the first connectionuid found under the plugin is used.
			NodeList connlist = ele.getElementsByTagName("connectionuid");
			if(connlist !=null && connlist.getLength()>0){
				Element conn_ele = (Element)connlist.item(0);
				plugin.setConnectionuid(conn_ele.getTextContent());
			}
			
			// Transformer and cdc plugins key input queues by position and output queues by their
			// id attribute. For example, an outputqueue with id="2" is stored under
			// "outputqueue2", and two output queues with the same id collapse into one entry.
			if(ele.getAttribute("type").trim().equalsIgnoreCase("transformer") || ele.getAttribute("type").trim().equalsIgnoreCase("cdc")){
				NodeList inputQueue = ele.getElementsByTagName("inputqueue");
				if(inputQueue.getLength() > 0){
					HashMap<String, String> inputQ = new HashMap<String, String>();
					for(int count=0; count<inputQueue.getLength(); count++){
						Element elem = (Element)inputQueue.item(count);
						inputQ.put("inputqueue"+count, elem.getTextContent());
					}
					plugin.setInputQueue(inputQ);
				}
				NodeList outputQueue = ele.getElementsByTagName("outputqueue");
				if(outputQueue.getLength() > 0){
					HashMap<String, String> outputQ = new HashMap<String, String>();
					for(int count=0; count<outputQueue.getLength(); count++){
						Element elem = (Element)outputQueue.item(count);
						String idCount = elem.getAttribute("id");
						outputQ.put("outputqueue"+idCount, elem.getTextContent());
					}
					plugin.setOutputQueue(outputQ);
				}
			}else{
				// Reader and writer plugins prefer queue elements, keyed "queue0", "queue1" and so
				// on. Only when there are none are inputqueue and outputqueue read, both keyed by
				// position here.
				NodeList queuelist = ele.getElementsByTagName("queue");
				if(queuelist !=null && queuelist.getLength()>0){
					HashMap<String, String> queueMap = new HashMap<String, String>();
					for(int count=0; count<queuelist.getLength(); count++){
						Element elem = (Element)queuelist.item(count);
						queueMap.put("queue"+count, elem.getTextContent());
					}
					plugin.setQueue(queueMap);
				}else{
					NodeList inputQueue = ele.getElementsByTagName("inputqueue");
					if(inputQueue.getLength() > 0){
						HashMap<String, String> inputQ = new HashMap<String, String>();
						for(int count=0; count<inputQueue.getLength(); count++){
							Element elem = (Element)inputQueue.item(count);
							inputQ.put("inputqueue"+count, elem.getTextContent());
						}
						plugin.setInputQueue(inputQ);
					}
					NodeList outputQueue = ele.getElementsByTagName("outputqueue");
					if(outputQueue.getLength() > 0){
						HashMap<String, String> outputQ = new HashMap<String, String>();
						for(int count=0; count<outputQueue.getLength(); count++){
							Element elem = (Element)outputQueue.item(count);
							outputQ.put("outputqueue"+count, elem.getTextContent());
						}
						plugin.setOutputQueue(outputQ);
					}
				}
			}
			
			// Every prop under the plugin is kept in document order in a list, so duplicate names
			// survive. The list is set even when it is empty.
			NodeList proplist = ele.getElementsByTagName("prop");
			List<VOProperty> list4prop = new ArrayList<VOProperty>();
			if(null !=proplist && proplist.getLength()>0){
				for(int xcounter = 0; xcounter < proplist.getLength() ; xcounter++){
					VOProperty property =  new VOProperty();
					Element ele_prop = (Element)proplist.item(xcounter);
					property.setProp_name(ele_prop.getAttribute("name"));
					property.setProp_value(ele_prop.getAttribute("value"));
					list4prop.add(property);
				}
			}
			plugin.setPlugin_prop(list4prop);
			
			//parsing xml-meta-input
			NodeList xmlMetaIn = ele.getElementsByTagName("xml-meta-input");
			if(null !=xmlMetaIn && xmlMetaIn.getLength()>0){
				VOXMLMeta xmlMeta = new VOXMLMeta("xml-meta-input");
				Element meta = (Element)xmlMetaIn.item(0);
				xmlMeta.setSelect(meta.getAttribute("select"));
				
				//column
				NodeList metaColumnList = meta.getElementsByTagName("column");
				List<VOXMLMetaColumn> metalist = new ArrayList<VOXMLMetaColumn>();
				if(null !=metaColumnList && metaColumnList.getLength()>0){
					for(int i = 0; i < metaColumnList.getLength() ; i++){
						VOXMLMetaColumn metaColumn = new VOXMLMetaColumn();
						Element ele_column = (Element)metaColumnList.item(i);
						
						metaColumn.setId(ele_column.getAttribute("id"));
						metaColumn.setName(ele_column.getAttribute("name"));
						metaColumn.setSelect(ele_column.getAttribute("select"));
						metalist.add(metaColumn);
					}
				}
				xmlMeta.setColumn(metalist);
				plugin.setXmlMeta(xmlMeta);
			}
			
			//parsing xml-meta-output
			NodeList xmlMetaOut = ele.getElementsByTagName("xml-meta-output");
			if(null !=xmlMetaOut && xmlMetaOut.getLength()>0){
				VOXMLMeta xmlMeta = new VOXMLMeta("xml-meta-output");
				Element meta = (Element)xmlMetaOut.item(0);
				
				//cdata
				xmlMeta.setId(meta.getAttribute("id"));
				xmlMeta.setSelect(meta.getAttribute("select"));
				// The text is trimmed, then every newline and tab is removed. For example,
				// "<a>\n\t<b/>\n</a>" becomes "<a><b/></a>"; carriage returns are kept.
				String xmldata = meta.getTextContent().trim().replaceAll("\n", "").replaceAll("\t", "");
				xmlMeta.setCDATA(xmldata);
				plugin.setXmlMeta(xmlMeta);
			}
			
			list4plugin.add(plugin);
		}
				
		txml.setPlugin(list4plugin);
		
		return txml;
	}
	
	/**
	 * Returns the first element in nodelist whose trimmed id matches id without regard to case,
	 * serialized as UTF-8 text without an XML declaration. Returns an empty string when nothing
	 * matches. The id argument itself is not trimmed here, unlike in setColumnMeta.
	 */
	private String getPlugin(NodeList nodelist, String id) throws TransformerException{
		for(int xcounter = 0; xcounter < nodelist.getLength(); xcounter++){
			Element plug = (Element)nodelist.item(xcounter);
			if(plug.getAttribute("id").trim().equalsIgnoreCase(id)){
				TransformerFactory transfac = TransformerFactory.newInstance();
	            transfac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
				Transformer trans = transfac.newTransformer();
		        trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		        
		        StringWriter sw = new StringWriter();
		        StreamResult result = new StreamResult(sw);
		        DOMSource source = new DOMSource(nodelist.item(xcounter));

		        trans.transform(source, result);
		        String xmlString = sw.toString();
				
		        return xmlString;
			}
		}
		return "";
	}
	
	/**
	 * Unlike getPlugin, this does not stop at the first match. Columns from every element with the
	 * same id add to one list, and the input-file type and file list are set again for each match.
	 */
	private void setColumnMeta(VOPlugin plugin, NodeList pluglist, String id){
		List<VOColumn> list4column = new ArrayList<VOColumn>();
		for(int xcounter = 0; xcounter < pluglist.getLength(); xcounter++){
			Element plug = (Element)pluglist.item(xcounter);
			if(plug.getAttribute("id").trim().equalsIgnoreCase(id.trim())){
				NodeList inputfilelist = plug.getElementsByTagName("inputfile");
				if(null !=inputfilelist && inputfilelist.getLength()>0){
					// Only the first inputfile element decides the type. File entries are
					// collected only for the type "assign"; any other type gets an empty file
					// list.
					String inputfile_type = ((Element)inputfilelist.item(0)).getAttribute("type"); 
					plugin.setInputFile_type(inputfile_type);
					List<VOFile> file = new ArrayList<VOFile>();
					if(inputfile_type.trim().equalsIgnoreCase("assign")){
						// The file elements are searched across the whole matching element, not
						// only inside inputfile.
						NodeList filelist = plug.getElementsByTagName("file");
						if(null !=filelist && filelist.getLength()>0){
							for(int ycounter = 0; ycounter < filelist.getLength(); ycounter++){
								Element ele_file = (Element)filelist.item(ycounter);
								VOFile fileElem = new VOFile();
								fileElem.setFile_count(ele_file.getAttribute("count"));
								fileElem.setFile_name(ele_file.getAttribute("name"));
								fileElem.setFile_path(ele_file.getAttribute("path"));
								fileElem.setFile_size(ele_file.getAttribute("size"));
								fileElem.setFile_control(ele_file.getAttribute("controlfile"));
								file.add(fileElem);
							}
						}
					}
					plugin.setFile(file);
				}
				// Column elements at any depth under the matching element count, and every
				// attribute is copied as the raw string, so a missing attribute arrives as an
				// empty string.
				NodeList collist = plug.getElementsByTagName("column");
				if(null !=collist && collist.getLength()>0){
					for(int tcounter = 0 ; tcounter < collist.getLength(); tcounter++){
						Element ele_col = (Element)collist.item(tcounter);
						VOColumn column = new VOColumn();
						column.setId(ele_col.getAttribute("id"));
						column.setType(ele_col.getAttribute("type"));
						column.setName(ele_col.getAttribute("name"));
						column.setDbtype(ele_col.getAttribute("dbtype"));
						column.setMin(ele_col.getAttribute("min"));
						column.setMax(ele_col.getAttribute("max"));
						column.setEncoding(ele_col.getAttribute("encoding"));
						column.setKey(ele_col.getAttribute("key"));
						column.setOut(ele_col.getAttribute("out"));
						column.setTrim(ele_col.getAttribute("trim"));
						column.setFilternewline(ele_col.getAttribute("filternewline"));
						column.setNullif(ele_col.getAttribute("nullif"));
						list4column.add(column);
					}
				}
			}
		}
		plugin.setColumn(list4column);
		
	}
	
	/**
	 * Reads the attribute from the first element with the given tag anywhere in the document, or
	 * returns an empty string when there is no such element. It relies on xml having been parsed.
	 */
	public String getElementAttr(String ele,String attr){
		NodeList nod = xml.getElementsByTagName(ele);
		if(null ==nod || nod.getLength() < 1){
			return "";
		}
		String attri = ((Element)nod.item(0)).getAttribute(attr);		
		return (attri==null)?"":attri;		
	}
	
	//created handler and override each method
	private static class EmptyErrorHandler implements ErrorHandler{
		/**
		 * None of the three methods throws or records anything, so warnings and errors reported
		 * through this handler are dropped without output.
		 */
		public void error(SAXParseException exception) throws SAXException{}
		public void fatalError(SAXParseException exception) throws SAXException{}
		public void warning(SAXParseException exception) throws SAXException{}
	}
}
