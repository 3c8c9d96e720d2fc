/*
 * Writes a map as prop elements with escaped attribute values, and reads such text back with a DOM
 * parser. A map survives the round trip, except that null keys or values come back as empty
 * strings.
 */
package com.lanmeren.jcs.agent.utility;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The key/value XML of the agent's messages, the form that TestSocket and the server read:
 * &lt;xmldata&gt;&lt;prop name="" value=""/&gt;...&lt;/xmldata&gt;.
 */
public class XMLDataUtility {

	public String parseHashMapToXMLString(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xmldata>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append("<prop name=\"").append(escape(e.getKey())).append("\" value=\"").append(escape(e.getValue()))
					.append("\"/>");
		}
		return sb.append("</xmldata>").toString();
	}

	/**
	 * Every prop by name. Text that is no XML throws IllegalArgumentException.
	 */
	public HashMap<String, String> parseXMLDataToHashMap(String xmlData) {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, so no entity declarations are processed.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xmlData.trim())));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML data: " + e.getMessage(), e);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// Prop elements are found at any depth and the root name is not checked; a name given
		// twice keeps the later value.
		NodeList list = doc.getElementsByTagName("prop");
		for (int i = 0; i < list.getLength(); i++) {
			Element p = (Element) list.item(i);
			map.put(p.getAttribute("name"), p.getAttribute("value"));
		}
		return map;
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added after it are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
