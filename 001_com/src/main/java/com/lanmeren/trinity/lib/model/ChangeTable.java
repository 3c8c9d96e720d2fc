/*
 * Mutable bean grouping a step uid with two maps of ChangePlugin objects, one for readers and one
 * for writers, plus a string-to-string pluginMapping. Setters store the given maps as is, and each
 * map stays null until set.
 */
package com.lanmeren.trinity.lib.model;

import java.util.Map;

public class ChangeTable {
	
	private String stepuid ;
	private Map<String,ChangePlugin> readerMap ;
	private Map<String,ChangePlugin> writerMap ;
	private Map<String,String> pluginMapping ;
	public String getStepuid() {
		return stepuid;
	}
	public void setStepuid(String stepuid) {
		this.stepuid = stepuid;
	}
	public Map<String, ChangePlugin> getReaderMap() {
		return readerMap;
	}
	public void setReaderMap(Map<String, ChangePlugin> readerMap) {
		this.readerMap = readerMap;
	}
	public Map<String, ChangePlugin> getWriterMap() {
		return writerMap;
	}
	public void setWriterMap(Map<String, ChangePlugin> writerMap) {
		this.writerMap = writerMap;
	}
	public Map<String, String> getPluginMapping() {
		return pluginMapping;
	}
	public void setPluginMapping(Map<String, String> pluginMapping) {
		this.pluginMapping = pluginMapping;
	}
	

}
