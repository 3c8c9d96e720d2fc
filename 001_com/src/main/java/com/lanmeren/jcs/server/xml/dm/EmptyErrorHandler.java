package com.lanmeren.jcs.server.xml.dm;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Keeps the XML parser quiet: warnings and recoverable errors are ignored, a fatal error still ends
 * the parse.
 */
public class EmptyErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) {
	}

	public void error(SAXParseException e) {
	}

	public void fatalError(SAXParseException e) throws SAXParseException {
		throw e;
	}
}
