/*
 * Writes text lines to dated log files, keeping one writer per fixed file prefix. Each static
 * getter, synchronized on the class, replaces its writer with a new one when none exists yet or
 * when needsRotation reports a new day or a new time slot, and calls cleanLogsIfNewDay first. The
 * day is divided into slots of LOGPRINT_SPLIT_MINUTE minutes. The constructor finds the slot that
 * holds the current time and builds the file name from the date and that slot's start. The static
 * splitMinutes and currentDay are shared by all writers, while each writer serializes its own
 * writes on its own lock.
 */
package com.lanmeren.jcs.server.log;

import com.lanmeren.jcs.server.utility.FortifyUtil;
import com.lanmeren.jcs.server.utility.PropertyReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter {
	private String logFolder = "log";
	private String filePrefix;
	
	private String logDirectory;
	private String fileName;
	private String filePath;
	
	private static LogWriter serviceLogger;
	private static LogWriter serverLogger;
	private static LogWriter errorLogger;
	private static LogWriter schedLogger;
	private static LogWriter cmdLogger;
	private static LogWriter emailLogger;
	private static LogWriter smsLogger;
	private static LogWriter excLogger;
	private static LogWriter httpLogger;
	private static LogWriter systemLogger;
	private static LogWriter houseKeepingLogger;
	private static LogWriter pimLogger;
	
	/**
	 * Starts at 0, which no day of month equals, so the first getter call after startup always
	 * runs the cleanup.
	 */
	private static int currentDay = 0; //day of month(01 - 31)
	/**
	 * Static, so each new writer starts from the value the last one parsed; an unparsable or
	 * missing property keeps that value.
	 */
	private static int splitMinutes = 24 * 60; // 1440 
	private int slotIndex = 0;
	/**
	 * Start minute of each slot, from 0 upward in steps of splitMinutes; slotIndex points at the
	 * slot this writer's file belongs to.
	 */
	private Integer[] timeSlots;
	// day of year on which this instance was created
	private int createdDay;
	
	/**
	 * initTimeSlots must run before initFilePaths, because the file suffix is built from timeSlots
	 * and slotIndex.
	 */
	private LogWriter(String filePrefix){	
		this.createdDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		initTimeSlots();
		this.filePrefix = filePrefix;
		initFilePaths();
	}
	
	private void initTimeSlots() {
		
		String splitMinuteStr = PropertyReader.getProperty("LOGPRINT_SPLIT_MINUTE");
		
		try {
			splitMinutes = Integer.valueOf(splitMinuteStr);
		}catch (NumberFormatException e) {
			
		}
		
		int nowMinuteOfToday = currentMinuteOfDay();
		int i = 0;
		if(splitMinutes > (24 * 60)) {
			splitMinutes = 24 * 60;
		}
		// Worked case: splitMinutes 360 gives ceil(1440 / 360) = 4 slots at 0, 360, 720 and 1080,
		// while 500 gives 3 slots at 0, 500 and 1000; values above 1440 are capped to one slot.
		timeSlots = new Integer[Double.valueOf(Math.ceil(((float)(24 * 60)) / splitMinutes)).intValue()];
		// Each pass fills slot i, then tests now against the slot before it. At 08:20 (500), the
		// pass for 720 sees 360 <= 500 < 720 and sets slotIndex to 1. The last branch only matches
		// once the final slot is filled, so 1200 gets slotIndex 3.
		for(int m = 0; m < (24 * 60); m += splitMinutes) {
			timeSlots[i] = m;
			if(m == 0 && nowMinuteOfToday == m) {
				slotIndex = i;
			}else if(m != 0 && nowMinuteOfToday >= timeSlots[i-1] && nowMinuteOfToday < timeSlots[i]){//set slot index by now
				slotIndex = i - 1;
			}else if(m != 0 && timeSlots[timeSlots.length-1] != null && nowMinuteOfToday >= timeSlots[timeSlots.length-1]){//set slot index by now
				slotIndex = timeSlots.length-1;
			}
			i++;
		}
	}
	
	/**
	 * timeSlots[0] is always 0. Returns true when the day has changed since this instance was
	 * created, and moves back to the first slot, or when the next slot of the day has started.
	 */
	public boolean needsRotation() {
		
		int now = currentMinuteOfDay();

		// Comparing the day of year catches a new day even though the minute of day has dropped
		// back below the current slot.
		if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != createdDay) {// for next day generate new file

			slotIndex = 0;
			return true;
		} else if (slotIndex + 1 < timeSlots.length && timeSlots[slotIndex + 1] <= now) {// in current day
			return true;
		} else {
			return false;
		}
	}
	
	private int currentMinuteOfDay() {
		Calendar calendar = Calendar.getInstance();
		// Minute of the day from 0 to 1439, in the default time zone.
		int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		return now;
	}
	
	// day of month(01 - 31)
	public static int getCurrentDay() {
		return currentDay;
	}
	
	// day of month(01 - 31)
	public static void setCurrentDay(int day) {
		currentDay = day;
	}
	
	/**
	 * The null/rotation check and the replacement are synchronized on the class, as is
	 * cleanLogsIfNewDay.
	 */
	public synchronized static LogWriter getServiceLogger() {
		if (serviceLogger == null || serviceLogger.needsRotation()) {
			
			cleanLogsIfNewDay();
			serviceLogger = new LogWriter("JCS_Service_");
		}
		return serviceLogger;
	}
	
	public synchronized static void cleanLogsIfNewDay() {
		// clean all log files with defined prefixes
		if (getCurrentDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
			setCurrentDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			LogCleaner.cleanPrefixedLogs("JCS_Service_");
			LogCleaner.cleanPrefixedLogs("JCS_Server_");
			LogCleaner.cleanPrefixedLogs("JCS_Error_");
			LogCleaner.cleanPrefixedLogs("JCS_Email_");
			LogCleaner.cleanPrefixedLogs("JCS_SMS_");
			LogCleaner.cleanPrefixedLogs("JCS_HTTP_");
			LogCleaner.cleanPrefixedLogs("JCS_EXC_");
			LogCleaner.cleanPrefixedLogs("JCS_Sched_");
			LogCleaner.cleanPrefixedLogs("JCS_Cmd_");
			LogCleaner.cleanPrefixedLogs("JCS_System_");
			LogCleaner.cleanPrefixedLogs("HouseKeeping_");
			LogCleaner.cleanPrefixedLogs("JCS_PIM_");
			LogCleaner.cleanTaskLogs();

		}
	}
	
	/**
	 * Same create-or-rotate steps as getServiceLogger; each getter below differs only in its field
	 * and prefix.
	 */
	public synchronized static LogWriter getServerLogger() {
		if (serverLogger == null  || serverLogger.needsRotation()) {
			cleanLogsIfNewDay();
			serverLogger = new LogWriter("JCS_Server_");
		}
		return serverLogger;
	}
	
	public synchronized static LogWriter getEmailLogger() {
		if (emailLogger == null  || emailLogger.needsRotation()) {
			cleanLogsIfNewDay();
			emailLogger = new LogWriter("JCS_Email_");
		}
		return emailLogger;
	}
	
	public synchronized static LogWriter getSmsLogger() {
		if (smsLogger == null  || smsLogger.needsRotation()) {
			cleanLogsIfNewDay();
			smsLogger = new LogWriter("JCS_SMS_");
		}
		return smsLogger;
	}
	public synchronized static LogWriter getHttpLogger() {
		if (httpLogger == null  || httpLogger.needsRotation()) {
			cleanLogsIfNewDay();
			httpLogger = new LogWriter("JCS_HTTP_");
		}
		return httpLogger;
	}
	
	public synchronized static LogWriter getExcLogger() {
		if (excLogger == null  || excLogger.needsRotation()) {
			cleanLogsIfNewDay();
			excLogger = new LogWriter("JCS_EXC_");
		}
		return excLogger;
	}

	public synchronized static LogWriter getErrorLogger() {
		if (errorLogger == null  || errorLogger.needsRotation()) {
			cleanLogsIfNewDay();
			errorLogger = new LogWriter("JCS_Error_");
		}
		return errorLogger;
	}
	
	public synchronized static LogWriter getSchedLogger() {
		if (schedLogger == null  || schedLogger.needsRotation()) {
			cleanLogsIfNewDay();
			schedLogger = new LogWriter("JCS_Sched_");
		}
		return schedLogger;
	}
	
	public synchronized static LogWriter getCmdLogger() {
		if (cmdLogger == null  || cmdLogger.needsRotation()) {
			cleanLogsIfNewDay();
			cmdLogger = new LogWriter("JCS_Cmd_");
		}
		return cmdLogger;
	}
	
	public synchronized static LogWriter getSystemLogger() {
		if (systemLogger == null  || systemLogger.needsRotation()) {
			cleanLogsIfNewDay();
			systemLogger = new LogWriter("JCS_System_");
		}
		return systemLogger;
	}
	
	public synchronized static LogWriter getHouseKeepingLogger() {
		if (houseKeepingLogger == null  || houseKeepingLogger.needsRotation()) {
			cleanLogsIfNewDay();
			houseKeepingLogger = new LogWriter("HouseKeeping_");
		}
		return houseKeepingLogger;
	}
	public synchronized static LogWriter getPimLogger() {
		if (pimLogger == null  || pimLogger.needsRotation()) {
			cleanLogsIfNewDay();
			pimLogger = new LogWriter("JCS_PIM_");
		}
		return pimLogger;
	}
	
	private void initFilePaths() {
		
		String suffix = buildFileSuffix();
		
		FortifyUtil fortifyUtil = new FortifyUtil();

		// For example, prefix JCS_Server_ with a one-slot day gives JCS_Server_ followed by the
		// yyyyMMdd date and .log.
		this.fileName = fortifyUtil.normalizePath(filePrefix + suffix + ".log");
		// The directory is read from logFolder only here, so a later setLogFolder call leaves
		// logDirectory and filePath unchanged.
		this.logDirectory = fortifyUtil.normalizePath(getSystemPath() + getLogFolderPath());
		this.filePath = fortifyUtil.normalizePath(logDirectory + fileName);
	}
	
	private String buildFileSuffix() {
		
		
		Calendar today = Calendar.getInstance();
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");
		String fileSuffix = df1.format(today.getTime());
		
		// The suffix is yyyyMMdd alone for one slot, otherwise yyyyMMdd_HHmm of the slot start:
		// slot 540 gives _0900 and slot 90 gives _0130.
		if(timeSlots.length == 1) {
			//if only one slot return date only
			return fileSuffix;
		}else {
			//if there is more than the slot
			
			int now = 0;
			fileSuffix = fileSuffix + "_";

			now = timeSlots[slotIndex];
			int nH = now / 60;
			int nM = now % 60;


			if (nH < 10) {
				fileSuffix = fileSuffix + "0";
			}
			fileSuffix = fileSuffix + nH;

			if (nM < 10) {
				fileSuffix = fileSuffix + "0";
			}
			fileSuffix = fileSuffix + nM;
		}
		
		return fileSuffix;
	}
	
	/**
	 * Adds data and a line separator at the end of the current file.
	 */
	public boolean append(String data) {
		return this.writeToFile(data, true);
	}
	
	/**
	 * Truncates the file so that it holds only data and a line separator.
	 */
	public boolean replace(String data) {
		return this.writeToFile(data, false);
	}
	
	public void setLogFolder(String folder) {
		this.logFolder = folder;
	}
	
	public String getFileName() {
		return (fileName != null)? fileName : "";
	}
	
	//true - append; false - replace
	private synchronized boolean writeToFile(String data, boolean appendMode) {
		FileOutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		PrintWriter printWriter = null;
		
		// Creates the directory and an empty file first if they are missing.
		createLogFile();
		File f = new File(filePath);
		try {
			outputStream = new FileOutputStream(f,appendMode);
			outputStreamWriter = new OutputStreamWriter(outputStream);
			printWriter = new PrintWriter(outputStreamWriter);
			printWriter.write(data);
			printWriter.println();
			printWriter.flush();
			outputStreamWriter.flush();
			outputStream.flush();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
			try{
				if(outputStreamWriter != null) {
					outputStreamWriter.close();
				}	
			}catch(IOException e){
			}
			try{
				if(outputStream != null){
					outputStream.close();
				}	
			}catch(IOException e){
			}
		}
		return true;
	}
	
	private void createLogDirectory() {
		File directory = new File(logDirectory);
		if (! directory.exists()) {
			directory.mkdirs();
		}
	}
	
	private boolean logDirectoryExists() {
		return new File(logDirectory).exists();
	}
	
	private boolean createLogFile() {
		if (! logDirectoryExists()) {
			createLogDirectory();
		}
		
		File file = new File(filePath);
		try {
			// createNewFile returns false when the file already exists, which is the usual case
			// after the first write.
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private String getSystemPath() {
		// Uses JCS_SERVER_SYSTEM_PATH when it is non-empty, otherwise the user's home directory,
		// and adds a trailing separator unless a slash or backslash already ends it.
		String systemPath = (PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH").length() > 0)? PropertyReader.getProperty("JCS_SERVER_SYSTEM_PATH") :  System.getProperty("user.home");
		systemPath = (systemPath.endsWith("\\") || systemPath.endsWith("/"))? systemPath : systemPath + getFileSeparator();
		return systemPath;
	}
	
	private String getLogFolderPath() {
		return logFolder + getFileSeparator();
	}
	
	private String getFileSeparator() {
		return System.getProperty("file.separator");
	}
}
