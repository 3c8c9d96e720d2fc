package com.lanmeren.trinity.lib.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XMLData columns of the repository: &lt;xmldata&gt; holding &lt;prop name="" value=""/&gt;
 * elements, either directly or grouped in sections (a task's vars, options, rerun and stream),
 * and the &lt;rule&gt;, &lt;ftp&gt;, &lt;email&gt; and &lt;mail&gt; elements that date and time
 * rules, FTP steps, users and SQL report steps keep there.
 */
public class XMLDataUtility {

	/**
	 * Every prop of the text, by name; a repeated name keeps the last value. Null or empty text
	 * gives an empty map.
	 */
	public static HashMap<String, String> parseXMLDataToHashMap(String xmlData) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (xmlData == null || xmlData.trim().length() == 0) {
			return map;
		}
		Document doc = new XMLDataUtility().parseXML(xmlData);
		if (doc != null) {
			putProps(doc.getElementsByTagName("prop"), map);
		}
		return map;
	}

	/**
	 * Returns null when the text is no XML. External entities and DTDs are not read.
	 */
	public Document parseXML(String xmlString) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xmlString.trim())));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * One prop per entry; a null value is written empty. withDeclaration puts the XML declaration
	 * in front.
	 */
	public String parseHashMapToXMLString(Map<String, String> map, boolean withDeclaration) {
		StringBuilder sb = new StringBuilder();
		if (withDeclaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		sb.append("<xmldata>");
		appendProps(sb, map);
		return sb.append("</xmldata>").toString();
	}

	/**
	 * A task's XMLData: its variables, its run options, and the virtual system date of the stream
	 * (left out when null), each section holding props.
	 */
	public String parseTaskXMLData(Map<String, String> varsMap, String virsysdate, Map<String, String> optionsMap) {
		StringBuilder sb = new StringBuilder("<xmldata>");
		sb.append("<vars>");
		appendProps(sb, varsMap);
		sb.append("</vars><options>");
		appendProps(sb, optionsMap);
		sb.append("</options>");
		if (virsysdate != null) {
			sb.append("<stream><prop name=\"virtualsysdate\" value=\"").append(StrUtil.outputXMLText(virsysdate))
					.append("\"/></stream>");
		}
		return sb.append("</xmldata>").toString();
	}

	/**
	 * Sets the rerun section's prop single ("true" for a single-step rerun, else "false"). Text
	 * that is no task XMLData is returned as it is.
	 */
	public String updateXMLDataRerunProp(String xmlData, boolean single) {
		if (xmlData == null || xmlData.length() == 0) {
			return xmlData;
		}
		String rerun = "<rerun><prop name=\"single\" value=\"" + single + "\"/></rerun>";
		int begin = xmlData.indexOf("<rerun>");
		if (begin != -1) {
			int end = xmlData.indexOf("</rerun>", begin);
			return xmlData.substring(0, begin) + rerun + xmlData.substring(end + "</rerun>".length());
		}
		int end = xmlData.lastIndexOf("</xmldata>");
		if (end == -1) {
			return xmlData;
		}
		return xmlData.substring(0, end) + rerun + xmlData.substring(end);
	}

	/**
	 * A user's further mail addresses, one email element each.
	 */
	public String parseMailListToXMLStringForTrinityUser(List<String> maillist) {
		StringBuilder sb = new StringBuilder("<xmldata>");
		for (String mail : maillist) {
			sb.append("<email value=\"").append(StrUtil.outputXMLText(mail)).append("\"/>");
		}
		return sb.append("</xmldata>").toString();
	}

	/**
	 * The further mail addresses, each with ";" in front, to follow the user's first address;
	 * "" when there are none.
	 */
	public String parseXMLStringToMailListStringForTrinityUser(String xmlData) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> email : parseElements(xmlData, "email")) {
			sb.append(";").append(email.get("value"));
		}
		return sb.toString();
	}

	/**
	 * The files of an FTP step: path, name and remote of each ftp element.
	 */
	public List<Map<String, String>> parseXMLDataFtpToList(String xmlData) {
		return parseElements(xmlData, "ftp");
	}

	/**
	 * The recipients of an SQL report step: type, value and mail of each mail element.
	 */
	public List<Map<String, String>> parseXMLDataMailToList(String xmlData) {
		return parseElements(xmlData, "mail");
	}

	/**
	 * The rules of an apply-date rule (type and the attributes of that type).
	 */
	public List<Map<String, String>> parseApplyDateRule(String xmlData) {
		return parseElements(xmlData, "rule");
	}

	/**
	 * The rules of an apply-time rule (starttime and the attributes of that rule).
	 */
	public List<Map<String, String>> parseApplyTimeRule(String xmlData) {
		return parseElements(xmlData, "rule");
	}

	/**
	 * The attributes of each element named tagName, in document order.
	 */
	private List<Map<String, String>> parseElements(String xmlData, String tagName) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (xmlData == null || xmlData.trim().length() == 0) {
			return list;
		}
		Document doc = parseXML(xmlData);
		if (doc == null) {
			return list;
		}
		NodeList nodes = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap attrs = nodes.item(i).getAttributes();
			Map<String, String> map = new HashMap<String, String>();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				map.put(attr.getNodeName(), attr.getNodeValue());
			}
			list.add(map);
		}
		return list;
	}

	private static void putProps(NodeList props, Map<String, String> map) {
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			map.put(prop.getAttribute("name"), prop.getAttribute("value"));
		}
	}

	private static void appendProps(StringBuilder sb, Map<String, String> map) {
		if (map == null) {
			return;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append("<prop name=\"").append(StrUtil.outputXMLText(entry.getKey())).append("\" value=\"")
					.append(StrUtil.outputXMLText(entry.getValue())).append("\"/>");
		}
	}
}
