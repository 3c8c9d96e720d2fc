/*
 * Converts lock file content between XML text and a map of element names to their text. modify and
 * getAttrValue both parse through parseXMLDataToHashMap, so they accept any flat XML whose root
 * children carry the values.
 */
package com.lanmeren.trinity.jcs2.jcsrun.lock;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lock file content: &lt;xml&gt;&lt;taskuid/&gt;&lt;jobuid/&gt;&lt;stepuid/&gt;&lt;pid/&gt;&lt;status/&gt;&lt;/xml&gt;, the
 * form JCSKill reads.
 */
public class LockFileAttributeParser extends ParseXMLHandler {

	/**
	 * Sets the order of the array that getAttrValue returns: index 0 taskuid, 1 jobuid, 2 stepuid,
	 * 3 pid, 4 status.
	 */
	private static final String[] NODES = { "taskuid", "jobuid", "stepuid", "pid", "status" };

	@Override
	public String parseHashMapToXMLString(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			String v = e.getValue() == null ? "" : e.getValue();
			// Keys become element names unchanged, while values have &, < and > escaped, so a<b
			// becomes a&lt;b. Element order follows the HashMap, not NODES.
			sb.append('<').append(e.getKey()).append('>')
					.append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(e.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}

	@Override
	public HashMap<String, String> parseXMLDataToHashMap(String xmlData) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData.trim())));
		HashMap<String, String> map = new HashMap<String, String>();
		// Only the direct element children of the root are read, and a repeated name keeps its
		// last text.
		NodeList list = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				map.put(n.getNodeName(), n.getTextContent());
			}
		}
		return map;
	}

	@Override
	public String modify(String xmlData, Map<String, String> values) throws Exception {
		HashMap<String, String> m = parseXMLDataToHashMap(xmlData);
		// Given values overwrite same-named parsed ones, and parsed keys that are not given keep
		// their text.
		m.putAll(values);
		return parseHashMapToXMLString(m);
	}

	@Override
	public String[] getAttrValue(String xNodePath) throws Exception {
		// The argument is the XML text itself, and a node missing from it leaves null at its
		// index.
		Map<String, String> m = getProp(xNodePath);
		String[] values = new String[NODES.length];
		for (int i = 0; i < NODES.length; i++) {
			values[i] = m.get(NODES[i]);
		}
		return values;
	}

	@Override
	public Map<String, String> getProp(String xNodePath) throws Exception {
		return parseXMLDataToHashMap(xNodePath);
	}
}
