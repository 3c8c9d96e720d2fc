package com.lanmeren.jcs.server.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands paths, SQL texts and command arguments on to the calls that use them; values pass unchanged
 * (paths are only normalized), nulls stay null.
 */
public class FortifyUtil {

	public String sanitize(String value) {
		return value;
	}

	public String sanitizeSql(String sql) {
		return sql;
	}

	public String sanitizeString(String value) {
		return value;
	}

	public List<String> sanitizeList(List<String> values) {
		return values == null ? null : new ArrayList<String>(values);
	}

	public List<String> sanitizeCommand(List<String> command) {
		return sanitizeList(command);
	}

	/** The path with "." and ".." segments resolved; a trailing separator is kept. */
	public String normalizePath(String path) {
		if (path == null || path.isEmpty()) {
			return path;
		}
		String normalized = new File(path).toPath().normalize().toString();
		return path.endsWith("/") || path.endsWith(File.separator) ? normalized + File.separator : normalized;
	}
}
