package com.lanmeren.trinity.lib.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XPath, Transformer and DocumentBuilder are each one shared static instance. JAXP does not
 * guarantee these types for concurrent use.
 */
public class XMLPathUtil {

	/**
	 * x_path is a XPath instance
	 */
	private static XPath X_PATH = XPathFactory.newInstance().newXPath();

	/**
	 * transformer is a Transformer instance
	 */
	private static Transformer TRANSFORMER;

	/**
	 * document_builder is a DocumentBuilder instance
	 */
	private static DocumentBuilder DOCUMENT_BUILDER;

	static {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// An empty protocol list stops the transformer from loading any external DTD.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			TRANSFORMER = transformerFactory.newTransformer();
			// Serialized output has no XML declaration.
			TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Any document with a DOCTYPE is rejected, so parseXMLToDocument returns null for it.
			// If setup throws, the field that failed stays null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DOCUMENT_BUILDER = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException | TransformerConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parse XML String and return Document
	 *
	 * @param xml
	 *            XML String
	 * @return Document
	 */
	public static Document parseXMLToDocument(String xml) {
		Document document = null;
		// Null or empty input and parse errors all return null.
		if (xml != null && xml.length() > 0) {
			try {
				document = DOCUMENT_BUILDER.parse(new InputSource(new StringReader(xml)));
			} catch (SAXException | IOException e) {
				e.printStackTrace();
			}
		}
		return document;
	}

	/**
	 * Get XML String from a Document
	 *
	 * @param document
	 *            Document instance
	 * @return XML String
	 */
	public static String parseDocumentToXML(Document document) {
		// Returns "" for a null document or a failed transform.
		String xml = "";
		if (document != null) {
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			DOMSource source = new DOMSource(document);
			try {
				TRANSFORMER.transform(source, sr);
				xml = sw.toString();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		}
		return xml;
	}

	/**
	 * Get value by a XPATH
	 *
	 * @param document
	 *            Document instance
	 * @param xPath
	 *            XPATH
	 * @return value
	 */
	public static String getValueByXPath(Document document, String xPath) {
		// Returns null for a null document or an invalid expression. A path matching nothing gives
		// "", the XPath string value of an empty node-set.
		if (document != null) {
			try {
				return (String) X_PATH.compile(xPath).evaluate(document, XPathConstants.STRING);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Update the attribute value of a node
	 *
	 * @param document
	 *            Document instance
	 * @param xPath
	 *            XPATH
	 * @param value
	 *            new attribute value
	 * @return current Document
	 */
	public static Document updateAttributeByXPath(Document document, String xPath, String value) {
		if (document != null) {
			try {
				// Only the first matching node is changed, and only if it already has a value
				// attribute; none is created. The document is changed in place.
				Node node = (Node) X_PATH.compile(xPath).evaluate(document, XPathConstants.NODE);
				if (node != null && node.getAttributes() != null) {
					Node attrNode = node.getAttributes().getNamedItem("value");
					if (attrNode != null) {
						attrNode.setNodeValue(value);
					}
				}
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
		}
		return document;
	}

	/**
	 * Remove element from document by a XPATH
	 *
	 * @param document
	 *            Document instance
	 * @param xPath
	 *            XPATH
	 * @return current Document
	 */
	public static Document removeElementByXPathWithName(Document document, String xPath) {
		if (document == null) {
			return document;
		}
		try {
			// Removes only the first matching node.
			Node node = (Node) X_PATH.compile(xPath).evaluate(document, XPathConstants.NODE);
			if (node != null) {
				node.getParentNode().removeChild(node);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return document;
	}

}
