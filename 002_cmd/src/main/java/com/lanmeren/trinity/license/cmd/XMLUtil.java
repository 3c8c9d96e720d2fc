/*
 * Parses a file into a DOM Document with secure processing on and DOCTYPE declarations disallowed,
 * so a file that has one fails to parse.
 */
package com.lanmeren.trinity.license.cmd;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses a licence file.
 */
public class XMLUtil {

	public static Document getDocument(String filePath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new File(filePath));
	}
}
