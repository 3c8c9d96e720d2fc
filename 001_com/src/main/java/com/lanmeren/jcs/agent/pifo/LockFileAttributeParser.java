/*
 * Adapts the job runner's lock file parser to the ParseXMLHandler type, so agent code and the
 * runner read and write lock files in one format. Each method passes its arguments straight to the
 * one parser instance and returns its result unchanged.
 */
package com.lanmeren.jcs.agent.pifo;

import java.util.HashMap;
import java.util.Map;

/**
 * Lock file content: &lt;xml&gt;&lt;taskuid/&gt;&lt;jobuid/&gt;&lt;stepuid/&gt;&lt;pid/&gt;&lt;status/&gt;&lt;/xml&gt;, the
 * form that JCSKill and the job runner read; the runner's parser does the work.
 */
public class LockFileAttributeParser extends ParseXMLHandler {

	/**
	 * Created with this object and shared by all five methods.
	 */
	private final com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileAttributeParser parser = new com.lanmeren.trinity.jcs2.jcsrun.lock.LockFileAttributeParser();

	@Override
	public String parseHashMapToXMLString(HashMap<String, String> m) {
		return parser.parseHashMapToXMLString(m);
	}

	@Override
	public HashMap<String, String> parseXMLDataToHashMap(String xmlLog) throws Exception {
		return parser.parseXMLDataToHashMap(xmlLog);
	}

	@Override
	public String modify(String xmlData, Map<String, String> map) throws Exception {
		return parser.modify(xmlData, map);
	}

	@Override
	public String[] getAttrValue(String xmlData) throws Exception {
		return parser.getAttrValue(xmlData);
	}

	@Override
	public Map<String, String> getProp(String xmlData) throws Exception {
		return parser.getProp(xmlData);
	}
}
