package com.lanmeren.jcs.server.log;

import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Removes the server's log files that are older than KEEP_DAYS days: the files of one prefix in the
 * log folder of JCS_SERVER_SYSTEM_PATH (where LogWriter writes them), and the task logs under
 * JCS_SERVER_LOG_PATH/task (where TaskLog writes them). LogWriter runs it once a day.
 */
public class LogCleaner {

	static final int KEEP_DAYS = 30;

	public static void cleanPrefixedLogs(String prefix) {
		String systemPath = PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH");
		if (systemPath.isEmpty()) {
			systemPath = System.getProperty("user.home");
		}
		clean(new File(systemPath, "log"), prefix);
	}

	public static void cleanTaskLogs() {
		clean(new File(PropertyReader.getProperty("JCS_SERVER_LOG_PATH"), TaskLog.taskDir), "");
	}

	private static void clean(File folder, String prefix) {
		long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(KEEP_DAYS);
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".log"));
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isFile() && f.lastModified() < before && !f.delete()) {
				System.out.println("Cannot delete log file " + f.getAbsolutePath());
			}
		}
	}
}
