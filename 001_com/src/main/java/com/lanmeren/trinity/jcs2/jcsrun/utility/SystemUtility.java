package com.lanmeren.trinity.jcs2.jcsrun.utility;

import java.io.File;

/**
 * Path helpers shared by the agent and the job runner.
 */
public class SystemUtility {

	private SystemUtility() {
	}

	/**
	 * Appends the platform separator unless the path already ends with \ or /.
	 */
	public static String putSeperator(String path) {
		if (path == null) {
			path = "";
		}
		if (path.endsWith("\\") || path.endsWith("/")) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * Appends "/" (the FTP separator) unless the path already ends with one.
	 */
	public static String appendFTPSeperator(String path) {
		if (path == null) {
			path = "";
		}
		return path.endsWith("/") ? path : path + "/";
	}

	public static void checkAndCreateFolders(String[] folders) {
		for (String folder : folders) {
			File f = new File(folder);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}
}
