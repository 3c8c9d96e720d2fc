/*
 * Logs only the message text, never the throwable, through one package-level java.util.logging
 * logger, after filter drops null, SQLException and FileNotFoundException inputs so those produce
 * no log line.
 */
package com.lanmeren.trinity.db;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorReport {
	private static final Logger logger = Logger.getLogger("com.lanmeren.trinity.db");

	/**
	 * Always logs at FINEST, whatever the cause.
	 */
	public static void report(Throwable t, String msg) {
		Throwable filtered = filter(t);
		if (null != filtered) {
			logger.finest(msg);
		}
	}

	public static void report(Throwable t, Level level, String msg) {
		Throwable filtered = filter(t);
		if (null != filtered) {
			logger.log(level, msg);
		}
	}

	private static Throwable filter(Throwable t) {
		if (null == t) return t;
		
		if (t instanceof SQLException) return null;
		
		if (t instanceof FileNotFoundException) return null;
		
		return t;
	}
}
