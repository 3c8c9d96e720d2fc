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

	/**
	 * Escapes text as outputXMLText(text) does. With useCtrChar the text is in caret notation:
	 * "^A" to "^_" become the character references "&#x01;" to "&#x1F;" and "\\^" is a plain "^",
	 * the reverse of AsciiXmlUtilEnum.replaceCtrChart.
	 */
	public static String outputXMLText(String text, boolean useCtrChar) {
		if (!useCtrChar || text == null) {
			return outputXMLText(text);
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
			if (c == '\\' && next == '^') {
				sb.append('^');
				i++;
			} else if (c == '^' && AsciiXmlUtilEnum.getXmlChar("^" + next) != null) {
				sb.append(AsciiXmlUtilEnum.getXmlChar("^" + next));
				i++;
			} else {
				sb.append(outputXMLText(String.valueOf(c)));
			}
		}
		return sb.toString();
	}
}
