/*
 * Writes the agent's daily status, activity and error logs, each a file named with its prefix plus
 * yyyyMMdd plus .log under the log subfolder of the system path. Each static getter keeps one
 * writer per prefix. It replaces that writer when the current day of month differs from the one
 * stored at construction, so a new file name is used after midnight, and each replacement calls
 * clean. Every write opens the file, writes and closes it again.
 */
package com.lanmeren.jcs.agent.log;

import com.lanmeren.trinity.jcs2.jcsrun.utility.FortifyUtil;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogWriter {
	
	private String SubFolderName = "log";
	private static LogWriter JCS_Service;
	private static LogWriter JCS_Agent;
	private static LogWriter JCS_Error;
	private String fileNamePrefix;
	private String directoryName;
	private String fileName;
	private String fileDirectory;
	// for checking the day changed or not, every month only check 1 to 31 days
	private int monthDay = 0;
	// for cleaner
	private static int cleanDay = 0;
	
	private LogWriter(String prefix)
	{
		fileNamePrefix = prefix;
		initFileDirectoryName();
		monthDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public int getMonthDay() {
    	return monthDay;
    }
	
	public static int getCleanDay() {
    	return cleanDay;
    }
	
	public static void setCleanDay(int day) {
		cleanDay = day;
    }
	
	
	
	public static LogWriter getStatusLogWriter()
	{
		// Check and replacement are not synchronized. The old writer holds no open stream between
		// writes, so nothing has to be closed.
		if(JCS_Service == null || JCS_Service.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
		{
			JCS_Service = new LogWriter("JCS_Service_");
			clean();
		}
		return JCS_Service;
	}
	
	public static LogWriter getActivityLogWriter()
	{
		if(JCS_Agent == null || JCS_Agent.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
		{
			JCS_Agent = new LogWriter("JCS_Agent_");
			clean();
		}
		return JCS_Agent;
	}
	
	public static LogWriter getErrorLogWriter()
	{
		if(JCS_Error == null || JCS_Error.getMonthDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
		{
			JCS_Error = new LogWriter("JCS_Error_");
			clean();
		}
		return JCS_Error;
	}
	
	/**
	 * Runs every LogCleaner pass at most once per day of month. cleanDay starts at 0, which no day
	 * of month equals, so the first call in a process always runs the passes. Example: after a
	 * clean on the 5th, writers recreated later that day skip it, and the first recreation on the
	 * 6th runs it.
	 */
	public static synchronized void clean(){
		// on each day should only clean 1 time
		// prevent duplicate clean when day changed
		if(getCleanDay() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
			setCleanDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			// These prefixes match the file names built in initFileDirectoryName.
			LogCleaner.clean("JCS_Service_");
			LogCleaner.clean("JCS_Agent_");
			LogCleaner.clean("JCS_Error_");
			
			LogCleaner.cleanOut();
			LogCleaner.cleanList();
			LogCleaner.cleanXMLReplied();
			LogCleaner.cleanFilter();
			LogCleaner.cleanOutputLog();
		}
    }
	
	private void initFileDirectoryName()
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(cal.getTime());
		fileName = fileNamePrefix + date + ".log";
		// Uses SubFolderName as it is at construction; a later changeSubFolderName call does not
		// update this path.
		directoryName = getLocalFilePath() + getSubDirectory();
		fileDirectory = directoryName + fileName;
	
	}

	public boolean append(String text)
	{
		// Appends to today's file, whereas write without the flag replaces its contents.
		return write(text, true);
	}
	
	public boolean write(String text)
	{
		return write(text, false);
	}
	
	public void changeSubFolderName(String name)
	{
		this.SubFolderName = name;
	}

	/**
	 * Returns the bare file name, without its directory.
	 */
	public String getFullFilePath()
	{
		if(this.fileName == null)
			return "";
		else
		return this.fileName;
	}
	
	private boolean write(String text, boolean boolAppend)
	{
		FileOutputStream fos = null;
		OutputStreamWriter isw = null;
		PrintWriter pw = null;
		// Creates the directory and an empty file if they are missing. Its result is not needed,
		// because FileOutputStream also creates the file once the directory exists.
		initFile();
		File file = new File(fileDirectory);

		try {
			fos = new FileOutputStream(file, boolAppend);
			isw = new OutputStreamWriter(fos);
			pw = new PrintWriter(isw);
			pw.write(text);
			pw.println();
			// PrintWriter keeps no buffer of its own and swallows write errors. This flush pushes
			// the text to the file, and it is the call here that can throw IOException.
			isw.flush();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if (pw != null)
				{
					pw.close();
				}
			}
			catch (Exception fe)
			{
				;
			}
			
			try {
				if (isw != null)
				{  
					 isw.close();	    				
				} 
			} catch (IOException e1) {
				;
			}
			
			try {
				if (fos != null)
				{	    				 
					fos.close();  
				}
			} catch (IOException e1) {
				;
			}
		}
		return true;		
	}

	private void initDirectory()
	{
		File file = new File(directoryName);
		if (!file.exists())
			file.mkdirs();
	}

	private boolean isDirectoryExist()
	{
		File file = new File(directoryName);
		return file.exists();
	}

	private boolean initFile()
	{ 
		if (!isDirectoryExist())
		{
			initDirectory();
		}
		File file = new File(fileDirectory);
		try {
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String getLocalFilePath() {
        // JCS_AGENT_SYSTEM_PATH must be set, and an empty value falls back to user.home. A
        // separator is appended unless the path already ends with \ or /.
        String prefix = ((PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH").length() > 0)? 
                            PropertyReader.getProperty("JCS_AGENT_SYSTEM_PATH")	: 
                            System.getProperty("user.home"));
        FortifyUtil util = new FortifyUtil();
        return util.doSkipFortifyCheck(prefix.endsWith("\\") || prefix.endsWith("/") ? prefix : prefix + getPropertySeperator());
	}
	
	private String getSubDirectory()
	{
		return SubFolderName + getPropertySeperator();
	}

	private String getPropertySeperator()
	{
		return System.getProperty("file.separator");
	}
}
