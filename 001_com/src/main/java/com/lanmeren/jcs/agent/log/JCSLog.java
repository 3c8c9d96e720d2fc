package com.lanmeren.jcs.agent.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's log: activity lines go to the JCS_Agent_ file, service status to the JCS_Service_
 * file and failures to the JCS_Error_ file of LogWriter. The level is written with the line.
 */
public class JCSLog {

	private JCSLog() {
	}

	public static void log(int level, Class<?> c, String message) {
		write(LogWriter.getActivityLogWriter(), String.valueOf(level), c, message);
	}

	public static void log(Class<?> c, String message) {
		log(1, c, message);
	}

	public static void info(Class<?> c, String message) {
		write(LogWriter.getStatusLogWriter(), "INFO", c, message);
	}

	public static void status(Class<?> c, String message) {
		write(LogWriter.getStatusLogWriter(), "STATUS", c, message);
	}

	public static void error(Class<?> c, String message) {
		write(LogWriter.getErrorLogWriter(), "ERROR", c, message);
	}

	public static void error(Class<?> c, Throwable e) {
		error(c, getExceptionStack(e));
	}

	public static String getExceptionStack(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private static synchronized void write(LogWriter writer, String level, Class<?> c, String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		writer.append(time + " [" + level + "] [" + (c == null ? "" : c.getSimpleName()) + "] " + message);
	}
}
