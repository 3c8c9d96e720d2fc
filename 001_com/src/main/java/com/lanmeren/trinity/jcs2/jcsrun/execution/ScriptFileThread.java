/*
 * Runs one script through an IJCSRunner and records the outcome on a shared ScriptFileResult. The
 * constructor makes sure the output folder under the temp path exists. run() then sizes the log
 * limits, builds an output path and a per-task log path, and hands an OutputLogWriter to the
 * runner. It executes the runner and stores its exit value and collected log on the result. On
 * interruption or any thrown Exception or Error, the result is marked as an error with return code
 * -1. Every path flushes and closes the writer and sets completetask, so a caller polling the
 * result can tell when run has ended. interruptProcess can be called from another thread to stop
 * the runner.
 */
package com.lanmeren.trinity.jcs2.jcsrun.execution;

import com.lanmeren.jcs.runner.IJCSRunner;
import com.lanmeren.jcs.runner.OutputLogWriter;
import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;

import java.io.File;

public class ScriptFileThread implements Runnable{
	private IJCSRunner runner = null;
	private ScriptFileResult scriptResult = null;
	
	private String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");
	private String LOGFILEPATH = PropertyReader.getProperty("JCS_AGENT_LOG_PATH");
	private String FOLDER_TASK = "task";
	private String OUTPUTFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");
	
	/**
	 * Both values are read as megabytes. The defaults named here are applied in initOutputLogSize
	 * when the property is not a number.
	 */
	private String OUTPUTLOG_MAX_SIZE = PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_MAX_SIZE");	// Default 2 MB
	private String OUTPUTLOG_FILE_MAX_SIZE = PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_FILE_MAX_SIZE");	// Default 200 MB
	private long maxSize;
	private long maxFileSize;
	
	public ScriptFileThread(ScriptFileResult result, IJCSRunner runner) {
		this.runner = runner;
		this.scriptResult = result;
		
		String[] folders = {SystemUtility.putSeperator(TMPFILEPATH)+OUTPUTFOLDER};
		SystemUtility.checkAndCreateFolders(folders);
	}

	@Override
	public void run() {
		
		JCSLog.log(2, getClass(), "Started handling script "+scriptResult.getScripttype()+".");
		
		String outputlog = "";
		OutputLogWriter olw = null;
		// This must run before the OutputLogWriter is built, because the writer takes maxSize and
		// maxFileSize.
		initOutputLogSize();
		try {
			String outDest = getOutDest(scriptResult.getFilename(), scriptResult.getExtention());
			String logDest = getLogDest(scriptResult.getExtention());
			
			olw = new OutputLogWriter(scriptResult.getFilename(), maxSize, maxFileSize);
			olw.setOutWriter(outDest);
			olw.setLogWriter(logDest);
			runner.setOutputLogWriter(olw);

			// Process monitoring is on only when the JVM property "processmonitor" is "true"; an
			// absent property gives false.
			runner.setProcessMonitorFlag(Boolean.parseBoolean(System.getProperty("processmonitor")));
			runner.exec();
					
			int returncode = runner.getExitValue();
			
			outputlog = runner.getOutputLog();
			olw.write(outputlog);
			
			scriptResult.setError(false);
			scriptResult.setReturncode(returncode);
			scriptResult.setOutputlog(outputlog);
			
		}catch (InterruptedException e){
			JCSLog.log(2, getClass(), "Interrupted script "+scriptResult.getScripttype()+".");
			outputlog = runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			outputlog += "Interrupted script "+scriptResult.getScripttype();
			
			if (olw != null)
				olw.write(outputlog); 
			
			scriptResult.setError(true);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		}catch(Exception e){
			JCSLog.error(ScriptFileThread.class, e);			
			outputlog = runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			String emsg = JCSLog.getExceptionStack(e);
			outputlog += emsg;

			if (olw != null)
				olw.write(outputlog); 
			
			scriptResult.setError(true);
			scriptResult.setMessage(emsg);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		}catch(Error e) {
			JCSLog.error(ScriptFileThread.class, e);			
			outputlog = runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			String emsg = JCSLog.getExceptionStack(e);
			outputlog += emsg;

			if (olw != null)
				olw.write(outputlog);

			scriptResult.setError(true);
			scriptResult.setMessage(emsg);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		} finally {
			if (olw != null) {
				olw.flush();
				olw.close();
			}
            // Setting this in finally, after the writer is closed, marks the task complete on
            // every exit path.
            scriptResult.setCompletetask(true);
		}
		
		JCSLog.log(2, getClass(), "Completed handling script "+scriptResult.getScripttype()+" with Error '"+scriptResult.isError()+"', ReturnCode '"+scriptResult.getReturncode()+"'.");

		if("".equals(outputlog))
		{
			JCSLog.log(2, getClass(),"Empty output log ["+scriptResult.getFilename()+"]");
		}
		
	}
	
	public void interruptProcess() {
		runner.interrupt();
		JCSLog.log(1, getClass(), "Process was interrupted.");
	}
	
	private String getLogDest(String extension){
		String dest = SystemUtility.putSeperator(LOGFILEPATH);
		dest = SystemUtility.putSeperator(dest+FOLDER_TASK);
		dest = SystemUtility.putSeperator(dest+scriptResult.getBussentity());
		dest = SystemUtility.putSeperator(dest+scriptResult.getCategory());
		dest = SystemUtility.putSeperator(dest+scriptResult.getJob());
		
		// These defaults stand when taskdate or tasktime is not an integer.
		long lgtaskdate = 19990101;
		long lgtasktime = 235959;
		try {
			lgtaskdate = Integer.parseInt(scriptResult.getTaskdate());
		}catch(NumberFormatException e) { }
		try {
			lgtasktime = Integer.parseInt(scriptResult.getTasktime());
		}catch(NumberFormatException e) { }
		
		// The date is shifted six digits left and the time is added, which zero-pads a short time.
		// For example, date 12345678 and time 90102 give 12345678090102, and the folder becomes
		// "12345678.0901." plus the first 36 characters of the filename. With an eight-digit date,
		// the last two time digits are dropped.
		String tempname = "" + (lgtaskdate*1000000L+lgtasktime);
		String foldername = tempname.substring(0,8)+"."+tempname.substring(8,12)+"."+scriptResult.getFilename().substring(0,36);
		dest = SystemUtility.putSeperator(dest+foldername);
		File fileDir = new File(dest);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		// The log file is named step.extension inside the per-task folder.
		dest += scriptResult.getStep() + "." + extension;
		return dest;
	}
	
	/**
	 * Produces TMP/OUTPUTFOLDER/filename.extension and creates the folder if needed.
	 */
	private String getOutDest(String filename, String extension) {
		String dest = SystemUtility.putSeperator(TMPFILEPATH);
		dest = SystemUtility.putSeperator(dest+OUTPUTFOLDER);
		File fileDir = new File(dest);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		dest += filename +"."+ extension;
		return dest;
	}
	
	/**
	 * With properties 2 and 200, maxSize is 2 MiB and maxFileSize ends at 198 MiB after the
	 * reserve. A non-numeric property keeps its default.
	 */
	private void initOutputLogSize() {
		maxSize = 2*1024*1024;			// Default 2 MB
		try{
			maxSize = Long.valueOf(OUTPUTLOG_MAX_SIZE) * 1024 * 1024;
		}catch(NumberFormatException e1){
		}
		
		maxFileSize = 200*1024*1024;	// Default 200 MB
		try{
			maxFileSize = Long.valueOf(OUTPUTLOG_FILE_MAX_SIZE) * 1024 * 1024;
		}catch(NumberFormatException e1){
		}
		// The file limit is raised to at least twice maxSize. For example, 2 and 3 give 4 MiB,
		// which becomes 2 MiB after the reserve.
		if ((2 * maxSize) > maxFileSize)
			maxFileSize = 2 * maxSize;

		// Reserve maxSize out of the file size limit.
		maxFileSize -= maxSize;		
	}

}
