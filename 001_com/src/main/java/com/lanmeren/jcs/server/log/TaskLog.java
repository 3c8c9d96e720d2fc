/*
 * Appends timestamped lines for one task to its own file, named by the task UID plus .log, in a
 * task subfolder under the configured log path. Each entry is the caller's class name, a
 * yyyy/MM/dd HH:mm:ss timestamp and the message, and calls are serialized on the class.
 */
package com.lanmeren.jcs.server.log;

import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

//Used to write task specific log
public class TaskLog {
	/**
	 * Read once when the class loads, so later property changes are not seen.
	 */
	private static final String logBasePath = PropertyReader.getProperty("JCS_SERVER_LOG_PATH");
	static final String taskDir = "task";
	private static final String logExtension = "log";
	private static final String timestampPattern = "yyyy/MM/dd HH:mm:ss";

	public synchronized static void writeTaskLog(String taskUid, Class<?> clazz, String message) {
		writeLogEntry(taskUid, logExtension, clazz.getName() + " " + getTimestamp() + " " + message);
	}

	private static boolean writeLogEntry(String fileName, String extension, String logData) {
		String path = logBasePath;
		if (!path.endsWith(System.getProperty("file.separator"))) {
			path = path + System.getProperty("file.separator");
		}
		BufferedWriter writer = null;
		try {
			String taskLogPath = path + taskDir + System.getProperty("file.separator");
			File directory = new File(taskLogPath);
			if (!directory.exists())
				directory.mkdirs();
			String pathName = taskLogPath + fileName + "." + extension;
			File logFile = new File(pathName);
			if (!logFile.exists())
				logFile.createNewFile();
			writer = new BufferedWriter(new FileWriter(logFile, true));
			// The separator is written before the entry, so a new file starts with an empty line
			// and the last entry has no trailing newline.
			writer.write(System.getProperty("line.separator") + logData);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
		// Returns true even when the write failed; IO errors are only printed.
		return true;
	}

	private static String getTimestamp() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(timestampPattern);
		return sdf.format(cal.getTime());
	}
}
