package com.lanmeren.trinity.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers of the web service: the stream-job ones (checkUUID, checkIP, isBlank,
 * getDateTime), plus XML escaping and Base64 decoding.
 */
public class StrUtil extends com.lanmeren.trinity.streamjob.util.StrUtil {

	/**
	 * Escapes text for an XML attribute value or element text; null gives "".
	 */
	public static String outputXMLText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes Base64 text (such as a password sent at login) to UTF-8; null stays null.
	 */
	public static String decodeBase64(String text) {
		if (text == null) {
			return null;
		}
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
