/*
 * generate builds one DOM: the wrapper is filled first from the settings, then from every plugin
 * in list order, then from the data queues. Plugins with an alias contribute their XML text, which
 * is parsed and appended under dm after the wrapper once all plugins are written. One
 * DocumentBuilder both creates the result and parses those component texts, and the finished
 * document is serialized to a UTF-8 string. The static helpers each append children to one plugin
 * element and add nothing when their input is null.
 */
package com.lanmeren.jcs.server.xml.dm;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Writes a data management step back to the XML that the agents run, after DMParser read it and
 * DMAttributeUtility filled in the connections: trinity &gt; dm holding the wrapper (its props, one
 * plugin element a plugin with its queues, connection, props, params and XML meta, and the data
 * queues), then each plugin's own reader, writer, transformer or cdc element. The fields of the
 * value objects are read as DMParser fills them.
 */
public class DMXMLGenerator {

	private final VODataManagement dm;

	public DMXMLGenerator(VODataManagement dm) {
		this.dm = dm;
	}

	public String generate() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Refusing DOCTYPE declarations also makes any component text below that carries one fail
		// to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new EmptyErrorHandler());
		Document doc = builder.newDocument();
		Element trinity = doc.createElement("trinity");
		doc.appendChild(trinity);
		Element root = doc.createElement("dm");
		trinity.appendChild(root);
		Element wrapper = doc.createElement("wrapper");
		root.appendChild(wrapper);

		if (dm.getSettings() != null) {
			for (Iterator it = dm.getSettings().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Element prop = doc.createElement("prop");
				prop.setAttribute("name", String.valueOf(e.getKey()));
				prop.setAttribute("value", String.valueOf(e.getValue()));
				wrapper.appendChild(prop);
			}
		}

		List components = new ArrayList();
		for (Iterator it = dm.getPlugins().iterator(); it.hasNext();) {
			VOPlugin plugin = (VOPlugin) it.next();
			Element el = doc.createElement("plugin");
			wrapper.appendChild(el);
			el.setAttribute("type", plugin.getType());
			el.setAttribute("id", plugin.getPath());
			el.setAttribute("class", plugin.getName());
			el.setAttribute("jar", plugin.getDescription());
			// The plain queue elements get no id, while input and output queues get an id cut from
			// their map key.
			appendQueues(doc, el, "queue", plugin.getHeaders(), false);
			appendQueues(doc, el, "inputqueue", plugin.getSettings(), true);
			appendQueues(doc, el, "outputqueue", plugin.getOptions(), true);
			appendConnections(doc, el, plugin.getUrl());
			if (plugin.getProperties() != null) {
				for (Iterator p = plugin.getProperties().iterator(); p.hasNext();) {
					VOProperty property = (VOProperty) p.next();
					Element prop = doc.createElement("prop");
					prop.setAttribute("name", property.getName());
					// A null property value is written as an empty attribute.
					prop.setAttribute("value", property.getValue() == null ? "" : property.getValue());
					el.appendChild(prop);
				}
			}
			if (plugin.getFilters() != null) {
				for (Iterator p = plugin.getFilters().iterator(); p.hasNext();) {
					VOParameter parameter = (VOParameter) p.next();
					Element param = doc.createElement("param");
					param.setAttribute("name", parameter.getName());
					param.setAttribute("type", parameter.getLabel());
					param.setAttribute("value", parameter.getValue());
					param.setAttribute("desc", parameter.getType());
					el.appendChild(param);
				}
			}
			appendMeta(doc, el, plugin.getMeta());
			// Only a non-empty alias adds a component, and its text must hold a single root
			// element because it is parsed on its own below.
			if (plugin.getAlias() != null && !plugin.getAlias().isEmpty()) {
				components.add(plugin.getAlias());
			}
		}

		if (dm.getOptions() != null) {
			for (Iterator it = dm.getOptions().values().iterator(); it.hasNext();) {
				Map queue = (Map) it.next();
				Element el = doc.createElement("dataqueue");
				// Each data queue map supplies these five attributes, and a missing key is written
				// as an empty value.
				for (String attr : new String[] { "id", "class", "size", "leftendname", "rightendname" }) {
					el.setAttribute(attr, queue.get(attr) == null ? "" : String.valueOf(queue.get(attr)));
				}
				wrapper.appendChild(el);
			}
		}

		for (Iterator it = components.iterator(); it.hasNext();) {
			// Component texts are parsed only after the wrapper is complete, so they land after it
			// as siblings under dm, in plugin order. A text that does not parse ends generate with
			// the parser's exception.
			Document part = builder.parse(new InputSource(new StringReader((String) it.next())));
			// importNode with deep set to true copies the whole subtree into this document,
			// because a node owned by another document cannot be appended directly.
			root.appendChild(doc.importNode(part.getDocumentElement(), true));
		}

		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		// A Transformer with no stylesheet copies the DOM unchanged, and the output starts with an
		// XML declaration naming UTF-8.
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	/** DMParser keys the queues "&lt;name&gt;&lt;id&gt;"; the ids are written back in key order. */
	private static void appendQueues(Document doc, Element parent, String name, Map queues, boolean withId) {
		if (queues == null) {
			return;
		}
		List keys = new ArrayList(queues.keySet());
		// Keys sort as strings, as in inputqueue1, inputqueue10, inputqueue2, so id 10 is written
		// before id 2.
		Collections.sort(keys);
		for (Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			Element el = doc.createElement(name);
			if (withId) {
				// The id is the key with the element name cut off, so key outputqueue3 under the
				// name outputqueue gives id 3.
				el.setAttribute("id", key.substring(name.length()));
			}
			el.setTextContent(String.valueOf(queues.get(key)));
			parent.appendChild(el);
		}
	}

	/** The url is one connection, or numbered ones "1|A||2|B". */
	private static void appendConnections(Document doc, Element parent, String url) {
		if (url == null || url.isEmpty()) {
			return;
		}
		if (!url.contains("|")) {
			Element el = doc.createElement("connectionuid");
			el.setTextContent(url);
			parent.appendChild(el);
			return;
		}
		// For 1|A||2|B the split gives 1|A and 2|B, written as num 1 with text A and num 2 with
		// text B. A part with no bar makes substring throw.
		for (String part : url.split("\\|\\|")) {
			int bar = part.indexOf('|');
			Element el = doc.createElement("connectionuid");
			el.setAttribute("num", part.substring(0, bar));
			el.setTextContent(part.substring(bar + 1));
			parent.appendChild(el);
		}
	}

	private static void appendMeta(Document doc, Element parent, VOXMLMeta meta) {
		if (meta == null) {
			return;
		}
		Element el = doc.createElement(meta.getName());
		parent.appendChild(el);
		el.setAttribute("select", meta.getSchema() == null ? "" : meta.getSchema());
		// An output meta carries an id and one CDATA section of text, while any other meta carries
		// column elements instead.
		if ("xml-meta-output".equals(meta.getName())) {
			el.setAttribute("id", meta.getEncoding() == null ? "" : meta.getEncoding());
			el.appendChild(doc.createCDATASection(meta.getNamespace() == null ? "" : meta.getNamespace()));
		} else if (meta.getElements() != null) {
			for (Iterator it = meta.getElements().iterator(); it.hasNext();) {
				VOXMLMetaColumn column = (VOXMLMetaColumn) it.next();
				Element col = doc.createElement("column");
				// Each column's name goes to id, its type to name and its length to select.
				col.setAttribute("id", column.getName());
				col.setAttribute("name", column.getType());
				col.setAttribute("select", column.getLength());
				el.appendChild(col);
			}
		}
	}
}
