/*
 * Copies process output into an out file and a log file; the log copy has script-file blocks cut
 * out. Text written directly is capped at maxFileSize characters. After that, text goes into an
 * in-memory buffer that keeps roughly the most recent maxSize characters, and close appends that
 * buffer to both files. Callers construct it, set both writers, call write and flush, then close.
 */
package com.lanmeren.jcs.runner;

import com.lanmeren.trinity.jcs2.jcsrun.log.JCSLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class OutputLogWriter {
	private FileWriter outWriter = null;
	private FileWriter logWriter = null;
	private String taskuid;
	private String stepuid;
	private long maxSize;
	private long maxFileSize;
	private StringBuffer catchLog = new StringBuffer();
	private long catchSize = 0;
	private boolean writeToCatch = false;
	private boolean logFileExist = true;
	private boolean outFileExist = true;
	
	public String getTaskuid() {
		return taskuid;
	}
	public String getStepuid() {
		return stepuid;
	}
	/**
	 * fileName needs at least 72 characters: the first 36 become taskuid and everything from index
	 * 72 on becomes stepuid.
	 */
	public OutputLogWriter(String fileName, long maxSize, long maxFileSize){
		this.taskuid = fileName.substring(0, 36);
		this.stepuid = fileName.substring(72);
		this.maxSize = maxSize;
		this.maxFileSize = maxFileSize;
	}
	public void setOutWriter(String outDest) throws IOException{
		File outFile = null;
		try {
			outFile = new File(outDest);
			// createFile throws if the file already exists, which also ends here, whereas
			// setLogWriter's FileWriter overwrites an existing file.
			Files.createFile(outFile.toPath());
			outWriter = new FileWriter(outFile);
		} catch(IOException e) {
			JCSLog.error(OutputLogWriter.class,e);
			// Once false, writeOut, flush and close skip the out file.
			outFileExist = false;
			throw new IOException("File path folder not exist, Please check file path [" + outFile + "].");
		}
	}	
	
	public void setLogWriter(String logDest) throws IOException{
		File logFile = null;
		try {
			logFile = new File(logDest);
			logWriter = new FileWriter(logFile);
		} catch(IOException e) {
			JCSLog.error(OutputLogWriter.class,e);
			logFileExist = false;
			throw new IOException("File path folder not exist, Please check file path [" + logDest + "].");
		}
	}
	
	
	public void write(String msg) {
		try{
			if (writeToCatch){
				catchLog.append(msg);
				// Trims only after twice maxSize, then keeps the last maxSize characters; with
				// maxSize 100, 201 buffered characters drop to 100.
				if(catchLog.length() > maxSize * 2){
					catchLog.delete(0, (int)(catchLog.length() - maxSize));
				}
				return;
			}
			// Counts characters, not bytes.
			catchSize += msg.length();
			// For example, with maxFileSize 100, 90 characters already written and a 30-character
			// msg: catchSize becomes 120, index is 10, the first 10 characters are written and the
			// last 20 are buffered.
			if (catchSize > maxFileSize){
				writeToCatch = true;
				int index = msg.length() - (int) (catchSize - maxFileSize); 
				catchLog.append(msg.substring(index));
				msg = msg.substring(0, index);
			}
			writeOut(msg);
			writeLog(msg);
		} catch (IOException e){
			JCSLog.error(OutputLogWriter.class,e);
		}
	}
	
	private void writeOut(String msg) throws IOException {
		if (outFileExist) {
			outWriter.write(msg);
		}
	}
	
	private void writeLog(String msg) throws IOException {
		//Hide tag1 and tag2 and script file content for view log
		String tag1 = "/*===== Begin of script file =====*/";
		String tag2 = "/*=====  End of script file  =====*/";
		// Both tags must be in the same msg; only the first pair is removed, including the tags.
		if(msg.indexOf(tag1) != -1 && msg.indexOf(tag2) != -1) {
			String message1 = msg.substring(0, msg.indexOf(tag1));
			String message2 = msg.substring(msg.indexOf(tag2)+tag2.length(), msg.length());
			msg = message1 + message2;
		}
		if (logFileExist) {
			logWriter.write(msg);
		}
	}
	
	
	public void flush(){
		try {
			if (outFileExist) {
				outWriter.flush();
			}
			if (logFileExist) {
				logWriter.flush();
			}
		} catch (IOException e){
			JCSLog.error(OutputLogWriter.class,e);
		}
	}
	
	public void close(){
		try {
			// The buffered tail is written once, trimmed to maxSize, and passes through writeLog's
			// tag removal like any other message.
			if(writeToCatch){
				if(catchLog.length() > maxSize){
					catchLog.delete(0, (int)(catchLog.length() - maxSize));
				}
				writeOut(catchLog.toString());
				writeLog(catchLog.toString());
				flush();
			}
			if (outFileExist) {
				outWriter.close();
			}
			if (logFileExist) {
				logWriter.close();
			}
			catchLog = null;
		} catch(IOException e){
			JCSLog.error(OutputLogWriter.class,e);
		}
	}
	
	
}
