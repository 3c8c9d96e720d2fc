package com.lanmeren.jcs.agent.utility;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The agent's side of the extension library and JDBC file sync, on the same checksums and
 * extrule.xml that the server side (jcs.server.utility.FileDetailUtil) computes and writes.
 */
@SuppressWarnings("unchecked")
public class FileDetailUtil {

	private FileDetailUtil() {
	}

	/**
	 * Whether file lies below folder once both paths are resolved; false when either can't be.
	 */
	public static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Path relative to rootPath ("lib/a.jar") to the MD5 of each file below it.
	 */
	public static Map<String, String> getFileDetail(String rootPath) {
		return com.lanmeren.jcs.server.utility.FileDetailUtil.checksumDirectory(rootPath);
	}

	/**
	 * The same, leaving out the folders of rootPath named in excludeSet (or, with recursive
	 * false, every folder).
	 */
	public static Map<String, String> getFileDetail(String rootPath, Set<String> excludeSet, boolean recursive) {
		Map<String, String> map = com.lanmeren.jcs.server.utility.FileDetailUtil.checksumDirectoryExcluding(rootPath, excludeSet);
		if (!recursive) {
			map.keySet().removeIf(k -> k.contains("/"));
		}
		return map;
	}

	public static void checkDir(String rootPath, String filename) {
		com.lanmeren.jcs.server.utility.FileDetailUtil.createParentDirs(rootPath, filename);
	}

	public static List<Map<String, String>> getExtRuleDetail(String rootPath) {
		return com.lanmeren.jcs.server.utility.FileDetailUtil.loadRules(rootPath);
	}

	public static void writeExtRuleFile(List<Map<String, String>> rules, String rootPath) {
		com.lanmeren.jcs.server.utility.FileDetailUtil.saveRules(rules, rootPath);
	}

	public static void deleteEmptyFolders(String rootPath) {
		com.lanmeren.jcs.server.utility.FileDetailUtil.deleteContents(rootPath);
	}
}
