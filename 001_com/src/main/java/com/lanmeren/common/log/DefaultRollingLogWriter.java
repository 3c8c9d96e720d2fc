/*
 * Writes each log message straight into a file whose name carries a time bucket, so output rolls
 * to a new file each hour, day or month. Each write gets the bucket name from LogUtils.rolling and
 * makes sure the file exists. It then opens a buffered writer, writes, flushes and closes, so no
 * file handle stays open between calls.
 */
package com.lanmeren.common.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

public class DefaultRollingLogWriter implements LogWriter {
	private File logDir;
	private String logNamePrefix;
	protected int rollingUnit;

	/**
	 * A null or empty directory falls back to a relative "log" directory. rollingUnit is a
	 * Calendar field constant.
	 */
	public DefaultRollingLogWriter(String logDirectory, String logNamePrefix,int rollingUnit) {
		if (null == logDirectory || logDirectory.length() == 0) {
			logDirectory = "log";
		}
		logDir = new File(logDirectory);
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		this.logNamePrefix = logNamePrefix;
		this.rollingUnit = rollingUnit;
	}
	public DefaultRollingLogWriter(String logDirectory, String logNamePrefix){
		this(logDirectory,logNamePrefix,Calendar.DAY_OF_MONTH);
	}

	@Override
	public void write(long millis, String msg, boolean append) {
		writeInternal(millis, append, msg);
	}

	protected BufferedWriter getOutputStream(File file,boolean append)throws IOException{
		return new BufferedWriter(new FileWriter(file,append));
	}
	
	/**
	 * Synchronized so concurrent writes to one instance do not interleave. Any failure is logged
	 * and not thrown.
	 */
	protected synchronized void writeInternal(long millis,
			boolean append,String msg) {
		BufferedWriter writer = null;
		try {
			writer = getOutputStream(createRollingFile(LogUtils.rolling(millis, rollingUnit))
				, append);
			writer.write(msg);
		} catch (Exception e) {
			Log.warn("unable to write log file.",e);
		}finally{
			closeWriter(writer);
		}
	}

	/**
	 * close runs even if flush throws, and an IOException from either is only logged.
	 */
	protected void closeWriter(Writer outputStream) {
		if(outputStream != null){
			try {
				try {
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} catch (IOException e) {
				Log.warn("unable to close log file.",e);
			}
		}
	}

	/**
	 * The name is prefix-rollingName.log. The directory is recreated if it was deleted after
	 * construction, and the File is returned even if creating it failed.
	 */
	protected File createRollingFile(String rollingName) {
		File cFile = new File(logDir,logNamePrefix+'-'+rollingName+".log");
		try{
			if(!cFile.exists()){
				if(!logDir.exists()){
					logDir.mkdirs();
				}
				 cFile.createNewFile();
			 }
		}catch(IOException e){
			Log.warn("cannot create log file.",e);
		}
		return cFile;
	}
}
