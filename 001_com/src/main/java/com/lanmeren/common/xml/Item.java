/*
 * A named node with a value, a type, extra attributes and an ordered list of children, converted
 * to and from XML text through the DOM. toString builds a Document recursively with toElement and
 * serializes it. valueOf parses the text and rebuilds the tree with fromElement. Only elements and
 * attributes take part, so text content and comments do not survive a round trip.
 */
package com.lanmeren.common.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A small XML tree: each item is an element named by its name, with its value, its type and its
 * other properties as attributes and its items as child elements. toString writes it, valueOf
 * reads it back.
 */
public class Item {

	private String name;
	private String value;
	private String type;
	/**
	 * Filled only when parsing. Its insertion order decides the order in which attributes are
	 * written back.
	 */
	private Map<String, String> props = new LinkedHashMap<String, String>();
	/**
	 * Handed out and replaced by reference, so changes made through getItems change this item's
	 * children.
	 */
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

	/**
	 * Another attribute of the element; null when it has none of that name.
	 */
	public String getProp(String prop) {
		return props.get(prop);
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * Item does not override equals, so only that exact instance is removed: its first occurrence
	 * in the list.
	 */
	public void removeItem(Item item) {
		items.remove(item);
	}

	/**
	 * The first child item of that name, or null.
	 */
	public Item getChild(String childName) {
		return getNext(childName, null);
	}

	public List<Item> getChildren(String childName) {
		List<Item> ret = new ArrayList<Item>();
		for (Item item : items) {
			// Names compare exactly and case-sensitively; a child with a null name never matches.
			if (childName.equals(item.getName())) {
				ret.add(item);
			}
		}
		return ret;
	}

	/**
	 * The child after previous (the first with null); null after the last.
	 */
	public Item getNext(Item previous) {
		// indexOf gives -1 for an item that is not a child, so i becomes 0. The i > 0 test tells
		// that case apart from a null previous and returns null instead of restarting at the first
		// child. Example: with three children, the second as previous gives i = 2 and returns the
		// third; the third gives i = 3 and returns null.
		int i = previous == null ? 0 : items.indexOf(previous) + 1;
		return i > 0 || previous == null ? (i < items.size() ? items.get(i) : null) : null;
	}

	/**
	 * The child of that name after previous (the first with null); null after the last.
	 */
	public Item getNext(String childName, Item previous) {
		int i = previous == null ? 0 : items.indexOf(previous) + 1;
		// A previous that is not among the children gives i = 0; return null here rather than
		// searching again from the start.
		if (previous != null && i == 0) {
			return null;
		}
		for (; i < items.size(); i++) {
			if (childName.equals(items.get(i).getName())) {
				return items.get(i);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Leaves out the XML declaration, so the text starts at the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Any DOM or serializer failure becomes unchecked, so callers of toString never handle
			// a checked exception.
			throw new IllegalStateException(e);
		}
	}

	private Element toElement(Document doc) {
		// An unnamed item is written as an element named item, so reading it back gives the name
		// item rather than null.
		Element el = doc.createElement(name == null ? "item" : name);
		for (Map.Entry<String, String> p : props.entrySet()) {
			el.setAttribute(p.getKey(), p.getValue());
		}
		// A null value or type writes no attribute, so it reads back as null.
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
			// Secure processing together with refusing any DOCTYPE blocks external entities and
			// entity expansion. A document that has a DOCTYPE fails to parse, and a parser that
			// does not know the feature makes setFeature throw.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// trim removes leading whitespace, which the parser would reject before an XML
			// declaration.
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			return fromElement(doc.getDocumentElement());
		} catch (Exception e) {
			// Every failure, including a null xml, surfaces as IllegalArgumentException carrying
			// the parser's message.
			throw new IllegalArgumentException("Invalid item XML: " + e.getMessage(), e);
		}
	}

	private static Item fromElement(Element el) {
		Item item = new Item();
		item.setName(el.getTagName());
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			// The attributes value and type go to their own fields; every other attribute becomes
			// a prop.
			if ("value".equals(a.getName())) {
				item.setValue(a.getValue());
			} else if ("type".equals(a.getName())) {
				item.setType(a.getValue());
			} else {
				item.props.put(a.getName(), a.getValue());
			}
		}
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children become items; text, comments and processing instructions are
			// skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				item.getItems().add(fromElement((Element) node));
			}
		}
		return item;
	}
}
