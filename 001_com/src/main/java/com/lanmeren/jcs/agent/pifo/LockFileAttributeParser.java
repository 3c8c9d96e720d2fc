package com.lanmeren.jcs.agent.pifo;

import com.lanmeren.jcs.agent.utility.XMLDataUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Lock file content: &lt;xml&gt;&lt;taskuid/&gt;&lt;jobuid/&gt;&lt;stepuid/&gt;&lt;pid/&gt;&lt;status/&gt;&lt;/xml&gt;, the
 * form JCSKill reads.
 */
public class LockFileAttributeParser extends ParseXMLHandler {

	private static final String[] NODES = { LockFileUtil.NODE_TASKUID, LockFileUtil.NODE_JOBUID,
			LockFileUtil.NODE_STEPUID, LockFileUtil.NODE_PID, LockFileUtil.NODE_STATUS };

	private final XMLDataUtility util = new XMLDataUtility();

	@Override
	public String parseHashMapToXMLString(HashMap<String, String> m) {
		return util.parseHashMapToXMLString(m);
	}

	@Override
	public HashMap<String, String> parseXMLDataToHashMap(String xmlLog) throws Exception {
		return util.parseXMLDataToHashMap(xmlLog);
	}

	@Override
	public String modify(String xmlData, Map<String, String> map) throws Exception {
		HashMap<String, String> m = parseXMLDataToHashMap(xmlData);
		m.putAll(map);
		return parseHashMapToXMLString(m);
	}

	@Override
	public String[] getAttrValue(String xmlData) throws Exception {
		Map<String, String> m = getProp(xmlData);
		String[] values = new String[NODES.length];
		for (int i = 0; i < NODES.length; i++) {
			values[i] = m.get(NODES[i]);
		}
		return values;
	}

	@Override
	public Map<String, String> getProp(String xmlData) throws Exception {
		return parseXMLDataToHashMap(xmlData);
	}
}
