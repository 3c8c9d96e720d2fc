/*
 * Runs one script through an IJCSRunner and records the outcome in the shared ScriptFileResult, so
 * it can run as its own thread. run() computes the size limits, builds an output path under the
 * temp folder and a log path under the log folder, wires an OutputLogWriter to both, executes the
 * runner and writes the collected output. On interruption, exception or error it writes whatever
 * output exists plus a note or stack trace, and marks the result as an error with return code -1.
 * interruptProcess() is called from another thread to stop the runner.
 */
package com.lanmeren.jcs.agent.execution;

import com.lanmeren.trinity.jcs2.jcsrun.execution.ScriptFileResult;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;
import com.lanmeren.trinity.jcs2.jcsrun.utility.SystemUtility;
import com.lanmeren.jcs.runner.IJCSRunner;
import com.lanmeren.jcs.runner.OutputLogWriter;

import java.io.File;

public class ScriptFileThread implements Runnable {
	
	private IJCSRunner runner;
	private ScriptFileResult scriptResult;
	
	/**
	 * Read from the properties once per instance; a missing key leaves the field null.
	 */
	private String TMPFILEPATH = PropertyReader.getProperty("JCS_AGENT_TMP_PATH");
	private String LOGFILEPATH = PropertyReader.getProperty("JCS_AGENT_LOG_PATH");
	private String FOLDER_TASK = "task";
	private String OUTPUTFOLDER = PropertyReader.getProperty("JCS_AGENT_FOLDER_OUTPUT");
	
	private String OUTPUTLOG_MAX_SIZE = PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_MAX_SIZE");
	private String OUTPUTLOG_FILE_MAX_SIZE = PropertyReader.getProperty("JCS_AGENT_OUTPUTLOG_FILE_MAX_SIZE");
	
	private long maxSize;
	private long maxFileSize;
	
	/**
	 * Creates the temp output folder up front so the first run() can open its output file.
	 */
	public ScriptFileThread(ScriptFileResult result, IJCSRunner runner) {
		this.runner = runner;
		scriptResult = result;
		String[] folders = new String[] {SystemUtility.putSeperator(TMPFILEPATH)+OUTPUTFOLDER};
		SystemUtility.checkAndCreateFolders(folders);
	}
	
	@Override
	public void run() {
		JCSLog.log(
				2, 
				getClass(), 
				"Started handling script " + scriptResult.getScripttype() + "."
		);
		String outputlog = "";
		OutputLogWriter olw = null;
		// Must come before the writer is built, because maxSize and maxFileSize are passed to it.
		initOutputLogSize();
		try {
			String outDest = getOutDest(scriptResult.getFilename(),scriptResult.getExtention());
			String logDest = getLogDest(scriptResult.getExtention());
			olw = new OutputLogWriter(scriptResult.getFilename(),maxSize,maxFileSize);
			olw.setOutWriter(outDest);
			olw.setLogWriter(logDest);
			this.runner.setOutputLogWriter(olw);
			// parseBoolean yields false when the "processmonitor" system property is absent or is
			// not "true".
			this.runner.setProcessMonitorFlag(Boolean.parseBoolean(System.getProperty("processmonitor")));
			this.runner.exec();
			int returncode = this.runner.getExitValue();
			outputlog = this.runner.getOutputLog();
			olw.write(outputlog);
			
			scriptResult.setError(false);
			scriptResult.setReturncode(returncode);
			scriptResult.setOutputlog(outputlog);
		}
		catch (InterruptedException e) {
			JCSLog.log(2,	getClass(), "Interrupted script " + scriptResult.getScripttype() + ".");
			outputlog = this.runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			outputlog += "Interrupted script " + scriptResult.getScripttype();
			olw.write(outputlog);
			
			scriptResult.setError(true);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		}
		catch (Exception e) {
			JCSLog.error(ScriptFileThread.class, e);
			outputlog = this.runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			String emsg = JCSLog.getExceptionStack(e);
			outputlog += emsg;
			// olw is still null when building a path or creating the writer threw.
			if (olw != null)
				olw.write(outputlog);
			
			scriptResult.setError(true);
			scriptResult.setMessage(emsg);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		}
		catch (Error e) {
			JCSLog.error(ScriptFileThread.class, e);	
			outputlog = this.runner.getOutputLog();
			if (!outputlog.equals(""))
				outputlog += "\n";
			String emsg = JCSLog.getExceptionStack(e);
			outputlog += emsg;
			olw.write(outputlog);
			
			scriptResult.setError(true);
			scriptResult.setMessage(emsg);
			scriptResult.setReturncode(-1);
			scriptResult.setOutputlog(outputlog);
			return;
		}
		finally {
			if (olw != null) {
				olw.flush();
				olw.close();
			}
			scriptResult.setCompletetask(true);
		}
		// Reached only on success, since every catch returns.
		JCSLog.log(
				2, 
				getClass(), 
				"Completed handling script " + scriptResult.getScripttype() + 
					" with Error '" + scriptResult.isError() + 
					"', ReturnCode '" + scriptResult.getReturncode() + "'."
		);
		if ("".equals(outputlog))
			JCSLog.log(2, getClass(), "Empty output log [" + scriptResult.getFilename() + "]");
	}
	
	public void interruptProcess() {
		
		this.runner.interrupt();
		JCSLog.log(1, getClass(), "Process was interrupted.");
	}
	
	
	/**
	 * Builds LOGFILEPATH/task/entity/category/job/<date>.<hhmm>.<first 36 filename
	 * chars>/<step>.<extension> and creates its directories.
	 */
	private String getLogDest(String extension){
		String dest = SystemUtility.putSeperator(LOGFILEPATH);  
		dest = SystemUtility.putSeperator(dest+FOLDER_TASK);		
		dest = SystemUtility.putSeperator(dest+scriptResult.getBussentity());		
		dest = SystemUtility.putSeperator(dest+scriptResult.getCategory());		
		dest = SystemUtility.putSeperator(dest+scriptResult.getJob());	
		// Fallbacks used when the task date or time does not parse as an integer.
		long lgtaskdate = 19990101;
		long lgtasktime = 235959;
		try{
			lgtaskdate = Integer.parseInt(scriptResult.getTaskdate());
		}catch(NumberFormatException e){
		}
		try{
			lgtasktime = Integer.parseInt(scriptResult.getTasktime());
		}catch(NumberFormatException e){
		}
		// Multiplying by 1000000 appends the time as six digits, zero-padded: a time of 93000
		// gives "...093000", and characters 8 to 12 keep "0930", dropping the seconds.
		String tempname = ""+(lgtaskdate*1000000+lgtasktime);
		// The filename must have at least 36 characters; a shorter one throws
		// StringIndexOutOfBoundsException, which lands in run()'s Exception catch.
		String foldername = tempname.substring(0,8)+"."+tempname.substring(8,12)+"."+scriptResult.getFilename().substring(0,36);
		dest = SystemUtility.putSeperator(dest+foldername);
		File fileDir = new File(dest);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
		dest = dest+scriptResult.getStep()+"."+extension;
		return dest;
	}
	
	private String getOutDest(String filename,String extension) {
		String dest = SystemUtility.putSeperator(TMPFILEPATH);
		dest = SystemUtility.putSeperator(dest+OUTPUTFOLDER);
		File fileDir = new File(dest);
		if(!fileDir.exists()){
			fileDir.mkdirs();
		}
		dest = dest+filename+"."+extension;
		return dest;
	}
	
	/**
	 * Long.valueOf throws NumberFormatException on null too, so a missing property keeps the
	 * default of 2 MB or 200 MB.
	 */
	private void initOutputLogSize(){
		//convert from MB to byte
		maxSize = 2*1024*1024;
		try{
			maxSize = Long.valueOf(OUTPUTLOG_MAX_SIZE)*1024*1024;
			
		}catch(NumberFormatException e){
		}
		maxFileSize = 200*1024*1024;
		try{
			maxFileSize = Long.valueOf(OUTPUTLOG_FILE_MAX_SIZE)*1024*1024;
		}catch(NumberFormatException e){
		}
		// Raises the file limit to at least twice the output limit and then subtracts the output
		// limit. With 2 and 200 MB the writer gets 198 MB; with 150 and 200 MB the limit becomes
		// 300 MB, minus 150, giving 150 MB.
		if(maxSize*2 > maxFileSize){
			maxFileSize = maxSize*2;
		}
		maxFileSize = maxFileSize-maxSize;
	}
}
