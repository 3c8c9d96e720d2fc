package com.lanmeren.trinity.jcs2.jcsrun.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a title with the wildcards * (any run of characters) and ?
 * (one character). An empty or null title accepts every name.
 */
public class FileTitleFilter implements FilenameFilter {

	private final Pattern pattern;

	public FileTitleFilter(String title) {
		if (title == null || title.isEmpty()) {
			pattern = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : title.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		pattern = Pattern.compile(sb.toString());
	}

	@Override
	public boolean accept(File dir, String name) {
		return pattern == null || (name != null && pattern.matcher(name).matches());
	}
}
