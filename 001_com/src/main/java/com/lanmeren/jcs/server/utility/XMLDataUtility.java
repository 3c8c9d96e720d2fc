package com.lanmeren.jcs.server.utility;

import com.lanmeren.jcs.server.log.JCSLog;
import com.lanmeren.trinity.lib.util.StrUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * The server's reading and writing of the repository's XMLData: &lt;xmldata&gt; holding &lt;prop
 * name="" value=""/&gt; elements, directly or in sections (a task's vars, options, rerun and
 * stream), and the &lt;rule&gt;, &lt;ftp&gt;, &lt;email&gt; and &lt;mail&gt; elements of date and
 * time rules, FTP steps, users and SQL report steps. The server's commands and answers use the
 * same form. Text that is no XML gives NullPointerException from the map readers, which their
 * callers report as incorrect XMLData form.
 */
public class XMLDataUtility {

	private String source = "";
	private String owner = "";

	public XMLDataUtility() {
	}

	/**
	 * source and owner name the data in the log when it can't be read.
	 */
	public XMLDataUtility(String source, String owner) {
		this.source = source;
		this.owner = owner;
	}

	// ---- readers of props

	/**
	 * Every prop of the text by name; a repeated name keeps the last value. Null or empty text
	 * gives an empty map.
	 */
	public HashMap parse(String xml) {
		HashMap map = new HashMap();
		if (xml == null || xml.trim().length() == 0) {
			return map;
		}
		putProps(document(xml).getElementsByTagName("prop"), map);
		return map;
	}

	public HashMap parseToMap(String xml) {
		return parse(xml);
	}

	public HashMap toMap(String xml) {
		return parse(xml);
	}

	public HashMap parseXml(String xml) {
		return parse(xml);
	}

	public HashMap parseXmlToMap(String xml) {
		return parse(xml);
	}

	public HashMap parseXmlData(String xml) {
		return parse(xml);
	}

	public HashMap<String, String> parseAttributes(String xml) {
		return parse(xml);
	}

	public HashMap parseConnectionXml(String xml) {
		return parse(xml);
	}

	public HashMap b(String xml) {
		return parse(xml);
	}

	/**
	 * The props of the named section (vars, options, rerun, stream, ...); empty when it is absent.
	 */
	public HashMap<String, String> parseSection(String xml, String section) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (xml == null || xml.trim().length() == 0) {
			return map;
		}
		NodeList sections = document(xml).getElementsByTagName(section);
		for (int i = 0; i < sections.getLength(); i++) {
			putProps(((Element) sections.item(i)).getElementsByTagName("prop"), map);
		}
		return map;
	}

	public Map getSectionMap(String xml, String section) {
		return parseSection(xml, section);
	}

	/**
	 * The options section; text without one is read as a plain list of props.
	 */
	public HashMap<String, String> parseOptions(String xml) {
		if (xml != null && xml.indexOf("<options") != -1) {
			return parseSection(xml, "options");
		}
		return parse(xml);
	}

	// ---- readers of elements

	/**
	 * The attributes of every element under the root, in document order.
	 */
	public List parseElements(String xml) {
		return elements(xml, null);
	}

	public List parseRules(String xml) {
		return elements(xml, "rule");
	}

	public List parseTimeRanges(String xml) {
		return elements(xml, "rule");
	}

	public List parseTimeWindows(String xml) {
		return elements(xml, "rule");
	}

	public List parseFilePairs(String xml) {
		return elements(xml, "ftp");
	}

	/**
	 * The value of each email element.
	 */
	public List<String> parseEmailList(String xml) {
		List<String> list = new ArrayList<String>();
		for (Iterator it = elements(xml, "email").iterator(); it.hasNext();) {
			list.add((String) ((Map) it.next()).get("value"));
		}
		return list;
	}

	public List<String> parseEmails(String xml) {
		return parseEmailList(xml);
	}

	/**
	 * The mail elements of an SQL report step (type U user, G group, O other address; mail N to,
	 * C cc, B bcc) as type, then send method, then the values. All nine lists are present.
	 */
	public Map<String, Map<String, List<String>>> parseMailRecipients(String xml) {
		Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
		String[] types = { "U", "G", "O" };
		String[] methods = { "N", "C", "B" };
		for (String type : types) {
			Map<String, List<String>> byMethod = new HashMap<String, List<String>>();
			for (String method : methods) {
				byMethod.put(method, new ArrayList<String>());
			}
			result.put(type, byMethod);
		}
		for (Iterator it = elements(xml, "mail").iterator(); it.hasNext();) {
			Map mail = (Map) it.next();
			Map<String, List<String>> byMethod = result.get(mail.get("type"));
			List<String> values = byMethod == null ? null : byMethod.get(mail.get("mail"));
			String value = (String) mail.get("value");
			if (values != null && value != null && value.length() > 0) {
				values.add(value);
			}
		}
		return result;
	}

	// ---- writers

	/**
	 * One prop per entry; a null value is written empty. withDeclaration puts the XML declaration
	 * in front.
	 */
	public String toXml(boolean withDeclaration, Map map) {
		StringBuilder sb = new StringBuilder();
		if (withDeclaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		sb.append("<xmldata>");
		appendProps(sb, map);
		return sb.append("</xmldata>").toString();
	}

	public String toXml(Map map) {
		return toXml(false, map);
	}

	public String toXML(boolean withDeclaration, Map map) {
		return toXml(withDeclaration, map);
	}

	public String toResultXml(boolean withDeclaration, Map map) {
		return toXml(withDeclaration, map);
	}

	public String a(boolean withDeclaration, Map map) {
		return toXml(withDeclaration, map);
	}

	/**
	 * Sets the rerun section's prop single ("true" for a single-step rerun, else "false"). Text
	 * that is no task XMLData is returned as it is.
	 */
	public String prepareRerunXml(String xml, boolean single) {
		return new com.lanmeren.trinity.lib.util.XMLDataUtility().updateXMLDataRerunProp(xml, single);
	}

	/**
	 * The task XMLData with the given variables set in its vars section (added or replaced); the
	 * other sections stay as they are.
	 */
	public String mergeVariables(String xml, Map values) {
		HashMap<String, String> vars = parseSection(xml, "vars");
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			vars.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
		}
		StringBuilder sb = new StringBuilder("<vars>");
		appendProps(sb, vars);
		sb.append("</vars>");
		if (xml == null || xml.trim().length() == 0) {
			return "<xmldata>" + sb + "</xmldata>";
		}
		int begin = xml.indexOf("<vars>");
		if (begin != -1) {
			int end = xml.indexOf("</vars>", begin);
			return xml.substring(0, begin) + sb + xml.substring(end + "</vars>".length());
		}
		begin = xml.indexOf("<vars/>");
		if (begin != -1) {
			return xml.substring(0, begin) + sb + xml.substring(begin + "<vars/>".length());
		}
		int end = xml.lastIndexOf("</xmldata>");
		if (end == -1) {
			return xml;
		}
		return xml.substring(0, end) + sb + xml.substring(end);
	}

	/**
	 * Drops the characters that XML 1.0 does not allow (control characters other than tab, line
	 * feed and carriage return), so the text can be stored and read back as XMLData.
	 */
	public String escape(String xml) {
		StringBuilder sb = new StringBuilder(xml.length());
		for (int i = 0; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// ---- helpers

	private Document document(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			JCSLog.debug(getClass(), "Incorrect XMLData " + source + " " + owner + ": " + e.getMessage());
			throw new NullPointerException("Incorrect XMLData form");
		}
	}

	private List elements(String xml, String tagName) {
		List list = new ArrayList();
		if (xml == null || xml.trim().length() == 0) {
			return list;
		}
		Element root = document(xml).getDocumentElement();
		NodeList nodes = tagName == null ? root.getChildNodes() : root.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			NamedNodeMap attrs = node.getAttributes();
			Map<String, String> map = new HashMap<String, String>();
			for (int j = 0; j < attrs.getLength(); j++) {
				map.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
			}
			list.add(map);
		}
		return list;
	}

	private static void putProps(NodeList props, Map map) {
		for (int i = 0; i < props.getLength(); i++) {
			Element prop = (Element) props.item(i);
			map.put(prop.getAttribute("name"), prop.getAttribute("value"));
		}
	}

	private static void appendProps(StringBuilder sb, Map map) {
		if (map == null) {
			return;
		}
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sb.append("<prop name=\"").append(text(entry.getKey())).append("\" value=\"")
					.append(text(entry.getValue())).append("\"/>");
		}
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		return StrUtil.outputXMLText(String.valueOf(value));
	}
}
