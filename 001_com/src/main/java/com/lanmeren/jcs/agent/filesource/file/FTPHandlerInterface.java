/*
 * Declares the file-server operations: connect, list, download, move, delete and disconnect. The
 * listing methods return arrays and do not throw FTPHandlerException.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;

public interface FTPHandlerInterface {

	public abstract boolean connect() throws FTPHandlerException;

	public abstract void disconnect() throws FTPHandlerException;

	public abstract boolean receiveFile(String input, String output)
			throws FTPHandlerException;

	/**
	 * In FTPHandler, a timestamp other than -1 becomes the downloaded file's modification time.
	 */
	public abstract boolean receiveFile(String input, String output,
			long timestamp) throws FTPHandlerException;

	public abstract boolean moveFile(String oldfile, String newpath,
			String newfile) throws FTPHandlerException;

	public abstract boolean deleteFile(String filename)
			throws FTPHandlerException;

	public abstract FTPHandlerFile[] listFiles(String regex);

	public abstract FTPHandlerFile[] listFiles(String path, String regex);
	
	public abstract FTPHandlerFile[] listFiles(String path, FileTitleFilter ftf);

	/**
	 * Sets the progress log that receives messages from listing.
	 */
	public void setOutputLog(FileReceiveOutputLog outputLog);
}
