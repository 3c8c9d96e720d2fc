/*
 * Describes one plugin of a data-management definition. Its type is fixed at creation: the
 * constructor is private, only the four factory methods call it, each with the literal writer,
 * reader, transformer or cdc, and there is no setter for it. All other fields are set through
 * plain setters and returned by reference.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

import java.util.HashMap;
import java.util.List;

public class VOPlugin {
	private String plugin_type;
	private String plugin_id;
	private String plugin_class;
	private String plugin_jar;
	/**
	 * Must hold a well-formed XML document, because DMXMLGenerator parses it and copies its root
	 * element into the output.
	 */
	private String plugin_xml;
	private String connectionuid;
	/**
	 * DMXMLGenerator writes this map in place of the input and output queues when it is non-empty
	 * and the type is writer or reader.
	 */
	private HashMap<String, String> queue;
	/**
	 * Must be non-null before XML generation, since each entry becomes a prop element.
	 */
	private List<VOProperty> plugin_prop;
	private List<VOColumn> column;
	private List<VOFile> file;
	private String   inputFile_type;
	private VOXMLMeta xmlMeta;
	private HashMap<String, String> inputQueue;
	/**
	 * DMXMLGenerator orders these by the number after outputqueue in each key and numbers the
	 * written elements from 0 in that order.
	 */
	private HashMap<String, String> outputQueue;
	
	public static VOPlugin newWriter() {
		return new VOPlugin("writer");
	}
	
	public static VOPlugin newReader() {
		return new VOPlugin("reader");
	}
	
	public static VOPlugin newTransformer() {
		return new VOPlugin("transformer");
	}
	
	public static VOPlugin newCdc() {
		return new VOPlugin("cdc");
	}
	
	private VOPlugin(String plugin_type) {
		this.plugin_type = plugin_type;
	}
	
	public  String getPlugin_xml() {
		return plugin_xml;
	}

	public  void setPlugin_xml(String plugin_xml) {
		this.plugin_xml = plugin_xml;
	}

	public  HashMap<String, String> getInputQueue() {
		return inputQueue;
	}

	public  void setInputQueue(HashMap<String, String> inputQueue) {
		this.inputQueue = inputQueue;
	}

	public  HashMap<String, String> getOutputQueue() {
		return outputQueue;
	}

	public  void setOutputQueue(HashMap<String, String> outputQueue) {
		this.outputQueue = outputQueue;
	}

	public List<VOFile> getFile() {
		return file;
	}

	public void setFile(List<VOFile> file) {
		this.file = file;
	}

	public String getInputFile_type() {
		return inputFile_type;
	}

	public void setInputFile_type(String inputFile_type) {
		this.inputFile_type = inputFile_type;
	}

	public List<VOColumn> getColumn() {
		return column;
	}
	
	public void setColumn(List<VOColumn> column) {
		this.column = column;
	}

	

	public String getPlugin_type() {
		return plugin_type;
	}
	
	public String getPlugin_id() {
		return plugin_id;
	}

	public void setPlugin_id(String plugin_id) {
		this.plugin_id = plugin_id;
	}

	public String getPlugin_class() {
		return plugin_class;
	}

	public void setPlugin_class(String plugin_class) {
		this.plugin_class = plugin_class;
	}

	public String getPlugin_jar() {
		return plugin_jar;
	}
	
	public void setPlugin_jar(String plugin_jar) {
		this.plugin_jar = plugin_jar;
	}
	
	public String getConnectionuid() {
		return connectionuid;
	}

	public void setConnectionuid(String connectionuid) {
		this.connectionuid = connectionuid;
	}
	
	public HashMap<String, String> getQueue() {
		return queue;
	}
	
	public void setQueue(HashMap<String, String> queue) {
		this.queue = queue;
	}

	public List<VOProperty> getPlugin_prop() {
		return plugin_prop;
	}
	
	public void setPlugin_prop(List<VOProperty> plugin_prop) {
		this.plugin_prop = plugin_prop;
	}

	public VOXMLMeta getXmlMeta() {
		return xmlMeta;
	}

	public void setXmlMeta(VOXMLMeta xmlMeta) {
		this.xmlMeta = xmlMeta;
	}
	
	
}
