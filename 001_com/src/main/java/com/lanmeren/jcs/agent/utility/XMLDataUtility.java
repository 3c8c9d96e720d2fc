package com.lanmeren.jcs.agent.utility;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The flat key/value XML of the agent's messages: &lt;xml&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/xml&gt;.
 */
public class XMLDataUtility {

	public String parseHashMapToXMLString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
					.append("</").append(e.getKey()).append('>');
		}
		return sb.append("</xml>").toString();
	}

	/**
	 * Text that is no such XML throws IllegalArgumentException.
	 */
	public HashMap<String, String> parseXMLDataToHashMap(String xmlData) {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData.trim())));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML data: " + e.getMessage(), e);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList list = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				map.put(n.getNodeName(), n.getTextContent());
			}
		}
		return map;
	}

	static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
