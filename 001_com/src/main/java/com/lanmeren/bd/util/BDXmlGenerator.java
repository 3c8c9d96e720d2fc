/*
 * Builds an in-memory DOM describing a big-data step and serializes it. The constructor makes an
 * empty namespace-aware document. createBigDataStep must run before the other methods, and only
 * once, because a document allows a single root element. The other create methods attach children
 * to whatever element the caller passes in, and the result goes to standard output or a string,
 * indented and without an XML declaration.
 */
package com.lanmeren.bd.util;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BDXmlGenerator {
	/**
	 * Stays null if the builder cannot be created, because the constructor only prints that
	 * exception.
	 */
	protected Document doc = null;

	public BDXmlGenerator() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			doc = builder.newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Element createBigDataStep() {
		Element root = doc.createElement("bigdata-step");
		doc.appendChild(root);
		return root;
	}

	public Element createBigDataOperation(Element root, String attrId, String attrName, String attrDescription,
			String attrClass, String attrJar) {
		// Returns the new operation element, so the configuration, library and authentication
		// sections can be attached to it.
		Element op = doc.createElement("bigdata-operation");
		op.setAttribute("id", attrId);
		op.setAttribute("name", attrName);
		op.setAttribute("description", attrDescription);
		op.setAttribute("class", attrClass);
		op.setAttribute("jar", attrJar);
		root.appendChild(op);
		return op;
	}

	public Element createBigDataAuthentication(Element op, String attrId, String attrName, String attrDescription,
			String attrClass, String attrJar, Map<String, String> properties) {
		// Each map entry becomes a prop child with name and value attributes. The operation
		// element is returned, not the new one, so calls can keep chaining on it.
		Element auth = doc.createElement("bigdata-authentication-service");
		auth.setAttribute("id", attrId);
		auth.setAttribute("name", attrName);
		auth.setAttribute("description", attrDescription);
		auth.setAttribute("class", attrClass);
		auth.setAttribute("jar", attrJar);
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element prop = doc.createElement("prop");
			prop.setAttribute("name", entry.getKey());
			prop.setAttribute("value", entry.getValue());
			auth.appendChild(prop);
		}
		op.appendChild(auth);
		return op;
	}

	public Element createBigDataConfiguraiton(Element op, Map<String, String> properties) {
		// Props are added in the map's iteration order, and op is returned for chaining.
		Element conf = doc.createElement("configuration");
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element prop = doc.createElement("prop");
			prop.setAttribute("name", entry.getKey());
			prop.setAttribute("value", entry.getValue());
			conf.appendChild(prop);
		}
		op.appendChild(conf);
		return op;
	}
	
	public Element createBigDataLibrary(Element op, Map<String, String> distributeCache, Map<String, String> systemLibrary) {
		Element lib = doc.createElement("library");
		// All distributed-cache children come first, then all system-library children, each group
		// in its map's iteration order.
		for (Map.Entry<String, String> entry : distributeCache.entrySet()) {
			Element prop = doc.createElement("distributed-cache");
			prop.setAttribute("name", entry.getKey());
			prop.setAttribute("value", entry.getValue());
			lib.appendChild(prop);
		}
		for (Map.Entry<String, String> entry : systemLibrary.entrySet()) {
			Element prop = doc.createElement("system-library");
			prop.setAttribute("name", entry.getKey());
			prop.setAttribute("value", entry.getValue());
			lib.appendChild(prop);
		}
		op.appendChild(lib);
		return op;
	}

	public void printXml() {
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(System.out);
			outputXml(source, result);
	}

	public String getXmlString() {
		StringWriter writer = new StringWriter();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(writer);
		// Serialization failures surface here as IllegalStateException, before any text is
		// returned.
		outputXml(source, result);
		try {
			return writer.toString();
		} finally {
			try {
				writer.close();
			} catch (Exception ignore) {
				// ignore
			}
		}
	}
	
	private void outputXml(Source source, Result result) {
		try {
			// A new identity transformer is made on each call, so the DOM is copied to the result
			// unchanged apart from formatting.
			TransformerFactory factory = TransformerFactory.newInstance();  
			Transformer transformer = factory.newTransformer();  
			// Output is indented and has no XML declaration. Transform errors are rethrown as
			// IllegalStateException.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");  
			transformer.transform(source, result);  
		} catch (Throwable e) {
			throw new IllegalStateException("Failed to serialize XML document", e);
		}
	}

}
