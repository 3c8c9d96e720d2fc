/*
 * Turns a wildcard into an anchored regular expression, one character at a time, so the whole text
 * must match and not just a part of it.
 */
package com.lanmeren.dm.util;

/**
 * Wildcard patterns: '*' any text, '?' one character; everything else matches itself.
 */
public class WildcardFilter {

	private WildcardFilter() {
	}

	public static String wildcardToRegex(String wildcard) {
		StringBuilder sb = new StringBuilder("^");
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			switch (c) {
			case '*':
				sb.append(".*");
				break;
			case '?':
				sb.append('.');
				break;
			// Regex metacharacters are escaped so they match literally; "a.b*" becomes "^a\.b.*$".
			case '\\': case '.': case '[': case ']': case '(': case ')': case '{': case '}':
			case '^': case '$': case '|': case '+':
				sb.append('\\').append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.append('$').toString();
	}
}
