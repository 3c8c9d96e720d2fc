package com.lanmeren.trinity.lib.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A small XML tree: each item is an element named by its name, with value and type attributes
 * and its items as child elements. toString writes it, valueOf reads it back.
 */
public class Item {

	private String name;
	private String value;
	private String type;
	private List<Item> items = new ArrayList<Item>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * The first child item of that name, or null.
	 */
	public Item getChild(String childName) {
		for (Item item : items) {
			if (childName.equals(item.getName())) {
				return item;
			}
		}
		return null;
	}

	public List<Item> getChildren(String childName) {
		List<Item> ret = new ArrayList<Item>();
		for (Item item : items) {
			if (childName.equals(item.getName())) {
				ret.add(item);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Element toElement(Document doc) {
		Element el = doc.createElement(name == null ? "item" : name);
		if (value != null) {
			el.setAttribute("value", value);
		}
		if (type != null) {
			el.setAttribute("type", type);
		}
		for (Item item : items) {
			el.appendChild(item.toElement(doc));
		}
		return el;
	}

	public static Item valueOf(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			return fromElement(doc.getDocumentElement());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Item fromElement(Element el) {
		Item item = new Item();
		item.setName(el.getTagName());
		if (el.hasAttribute("value")) {
			item.setValue(el.getAttribute("value"));
		}
		if (el.hasAttribute("type")) {
			item.setType(el.getAttribute("type"));
		}
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				item.getItems().add(fromElement((Element) node));
			}
		}
		return item;
	}
}
