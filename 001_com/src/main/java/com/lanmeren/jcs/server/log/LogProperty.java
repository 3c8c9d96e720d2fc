package com.lanmeren.jcs.server.log;

import com.lanmeren.jcs.server.utility.PropertyReader;

/**
 * What the server's log (JCSLog) writes, from the settings LOGPRINT_ACTIVITY_LEVEL, LOGPRINT_TASK_LEVEL,
 * LOGPRINT_TASKORIENTED, LOGPRINT_TOSCREEN and LOGPRINT_TOFILE, and changed at run time by the
 * server's property command. A line of level n is written when n is at most the level.
 */
public class LogProperty {

	private static LogProperty instance;

	private int activityLevel = level("LOGPRINT_ACTIVITY_LEVEL", 3);
	private int taskLevel = level("LOGPRINT_TASK_LEVEL", 3);
	private boolean taskOriented = !"false".equalsIgnoreCase(PropertyReader.getProperty("LOGPRINT_TASKORIENTED"));
	private boolean logToScreen = "true".equalsIgnoreCase(PropertyReader.getProperty("LOGPRINT_TOSCREEN"));
	private boolean logToFile = !"false".equalsIgnoreCase(PropertyReader.getProperty("LOGPRINT_TOFILE"));

	public static synchronized LogProperty getInstance() {
		if (instance == null) {
			instance = new LogProperty();
		}
		return instance;
	}

	private static int level(String key, int dflt) {
		try {
			return Integer.parseInt(PropertyReader.getProperty(key));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public int getActivityLevel() {
		return activityLevel;
	}

	public void setActivityLevel(int activityLevel) {
		this.activityLevel = activityLevel;
	}

	public int getTaskLevel() {
		return taskLevel;
	}

	public void setTaskLevel(int taskLevel) {
		this.taskLevel = taskLevel;
	}

	public boolean isTaskOriented() {
		return taskOriented;
	}

	public void setTaskOriented(boolean taskOriented) {
		this.taskOriented = taskOriented;
	}

	public boolean isLogToScreen() {
		return logToScreen;
	}

	public void setLogToScreen(boolean logToScreen) {
		this.logToScreen = logToScreen;
	}

	public boolean isLogToFile() {
		return logToFile;
	}

	public void setLogToFile(boolean logToFile) {
		this.logToFile = logToFile;
	}
}
