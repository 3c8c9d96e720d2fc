/*
 * Extends dom4j's XMLWriter so that attribute values keep tabs and line breaks. After the base
 * escaping, those characters are written as numeric character references, which XML parsers do not
 * normalize to spaces.
 */
package com.lanmeren.trinity.streamjob.util;

import java.io.Writer;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Dom4jXMLWriter extends XMLWriter {
	
	/**
	 * Scratch buffer that every call on this writer reuses; it is emptied before each return, so
	 * each result holds only that call's text.
	 */
	private StringBuffer strBuffer = new StringBuffer();
	
	public Dom4jXMLWriter() {
		super();
	}
	
	public Dom4jXMLWriter(Writer writer, OutputFormat format) {
		super(writer, format);
	}
	
	// Additionally escapes tab, line feed and carriage return as numeric character references
	@Override
	protected String escapeAttributeEntities(final String text) {
		String origin = super.escapeAttributeEntities(text);
		if (origin == null || origin.length() < 1) {
			return origin;
		}

		// Copies into strBuffer only once a character needs escaping. Tab becomes "&#9;", LF
		// "&#10;", CR "&#13;".
		int last = 0;
		int i;
		final int size = origin.length();
		char[] block = null;
		for (i = 0; i < size; i++) {
			String entity = null;
			int c = origin.codePointAt(i);
			switch (c) {
			case '\t':
			case '\n':
			case '\r':
				entity = "&#" + c + ";";
				break;
			default:
				break;
			}
			if (entity != null) {
				if (block == null) {
					block = origin.toCharArray();
				}
				strBuffer.append(block, last, i - last);
				strBuffer.append(entity);
				last = i + 1;
				if (Character.isSupplementaryCodePoint(c)) {
					last++;
				}
			}

			// Skips the low surrogate, so a character outside the BMP is examined once.
			if (Character.isSupplementaryCodePoint(c)) {
				i++;
			}
		}
		// last stays 0 only when nothing was escaped, and then the base result is returned without
		// a copy. Trace: for "a\tb", the loop appends "a" and the entity at i=1 and sets last to
		// 2, and the tail copy then adds "b".
		if (last == 0) {
			return origin;
		}
		if (last < size) {
			if (block == null) {
				block = origin.toCharArray();
			}
			strBuffer.append(block, last, i - last);
		}
		String after = strBuffer.toString();
		strBuffer.setLength(0);
		return after;
	}
}
