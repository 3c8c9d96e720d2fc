package com.lanmeren.jcs.server.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The JCS server's log. Every call takes the same loose arguments, in any of the orders the server
 * uses: an optional trace level (an Integer), an optional task uid (a String before the class), the
 * class that logs, and the message and/or the Throwable. A line "yyyy/MM/dd HH:mm:ss [Class] message"
 * goes to the log file of its kind (LogWriter): server, error, email, sms, http, cmd or system; task
 * lines also go to the task's own log (TaskLog). LogProperty sets the levels and where lines go.
 */
public class JCSLog {

	private JCSLog() {
	}

	public static void log(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void info(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void trace(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void debug(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void warn(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void notice(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void print(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void header(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void logInfo(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void logWarn(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void logWarning(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void logMessage(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void message(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void logAgent(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void service(Object... a) { write(LogWriter.getServiceLogger(), a); }
	public static void event(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void e(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void i(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void writeLog(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void write(Object... a) { write(LogWriter.getServerLogger(), a); }
	public static void error(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void logError(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void exception(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void logException(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void printException(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void c(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void f(Object... a) { write(LogWriter.getErrorLogger(), a); }
	public static void notification(Object... a) { write(LogWriter.getEmailLogger(), a); }
	public static void sms(Object... a) { write(LogWriter.getSmsLogger(), a); }
	public static void logHttp(Object... a) { write(LogWriter.getHttpLogger(), a); }
	public static void logCommand(Object... a) { write(LogWriter.getCmdLogger(), a); }
	public static void logSystem(Object... a) { write(LogWriter.getSystemLogger(), a); }

	/** (level, taskUid, class, message): to the server log and, when task oriented, to the task's log. */
	public static void logTask(Object... a) {
		if (level(a) > LogProperty.getInstance().getTaskLevel()) {
			return;
		}
		write(LogWriter.getServerLogger(), a);
		String taskUid = taskUid(a);
		if (taskUid != null && LogProperty.getInstance().isTaskOriented()) {
			TaskLog.writeTaskLog(taskUid, clazz(a), text(a));
		}
	}

	public static void logTaskMessage(Object... a) { logTask(a); }

	public static void writeTaskLog(Object... a) { logTask(a); }

	public static String stackTraceText(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String stackTraceOf(Throwable t) {
		return stackTraceText(t);
	}

	/**
	 * Writes the line unless its level (a leading Integer, 1 when there is none) is above the
	 * activity level of LogProperty; to the log file and/or the screen, as LogProperty says.
	 */
	private static void write(LogWriter writer, Object[] a) {
		LogProperty p = LogProperty.getInstance();
		if (level(a) > p.getActivityLevel()) {
			return;
		}
		Class<?> c = clazz(a);
		String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())
				+ (c == null ? "" : " [" + c.getSimpleName() + "]") + " " + text(a);
		if (p.isLogToScreen() || (p.isLogToFile() && !writer.append(line))) {
			System.out.println(line);
		}
	}

	private static int level(Object[] a) {
		return a.length > 0 && a[0] instanceof Integer ? (Integer) a[0] : 1;
	}

	private static Class<?> clazz(Object[] a) {
		for (Object o : a) {
			if (o instanceof Class) {
				return (Class<?>) o;
			}
		}
		return null;
	}

	/** The task uid is a String that comes before the class. */
	private static String taskUid(Object[] a) {
		for (Object o : a) {
			if (o instanceof Class) {
				return null;
			}
			if (o instanceof String) {
				return (String) o;
			}
		}
		return null;
	}

	/** The message texts (after the class, when there is one) and the stack traces. */
	private static String text(Object[] a) {
		StringBuilder sb = new StringBuilder();
		boolean afterClass = clazz(a) == null;
		for (Object o : a) {
			if (o instanceof Class) {
				afterClass = true;
			} else if (o instanceof Throwable) {
				sb.append(sb.length() > 0 ? " " : "").append(stackTraceText((Throwable) o));
			} else if (o != null && afterClass && !(o instanceof Integer && sb.length() == 0)) {
				sb.append(sb.length() > 0 ? " " : "").append(o);
			}
		}
		return sb.toString();
	}
}
