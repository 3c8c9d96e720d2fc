package com.lanmeren.jcs.server.xml.dm.bigdata;

import com.lanmeren.jcs.server.xml.dm.EmptyErrorHandler;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads the message of a big data step (action "E"), an XML document; its callers hand it the
 * job's scope (business entity or domain, and its uid) as they do to DMParser. The dispatcher sends the document on (toXmlString); the worker sends the script that its text holds
 * (parse). A message that is no well-formed XML is refused.
 */
public class BDParser {

	private final Document document;

	public BDParser(String xml, String scopeName, String scopeId) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new EmptyErrorHandler());
		this.document = b.parse(new InputSource(new StringReader(xml)));
	}

	public String toXmlString() throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	public String parse() {
		return document.getDocumentElement().getTextContent().trim();
	}
}
