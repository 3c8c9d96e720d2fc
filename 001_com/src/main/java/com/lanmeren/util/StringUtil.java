package com.lanmeren.util;

/**
 * String helpers of the engine.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Turns a delimiter setting into the delimiter text: the escapes \t, \n, \r, \\ and \\uXXXX
	 * are replaced; other text is the delimiter itself.
	 */
	public static String getDelimiterString(String delimiter) {
		if (delimiter == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < delimiter.length(); i++) {
			char c = delimiter.charAt(i);
			if (c == '\\' && i + 1 < delimiter.length()) {
				char n = delimiter.charAt(++i);
				switch (n) {
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (i + 4 < delimiter.length()) {
						sb.append((char) Integer.parseInt(delimiter.substring(i + 1, i + 5), 16));
						i += 4;
						break;
					}
					sb.append('\\').append(n);
					break;
				default: sb.append(n); break;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
