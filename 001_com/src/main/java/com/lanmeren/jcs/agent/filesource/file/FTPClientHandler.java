package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.log.JCSLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A super class of FTP client handler
 */
public abstract class FTPClientHandler {
	protected String encoding = "UTF-8";
	protected String ftpServerEncoding = "UTF-8";
	protected String ip;
	/**
	 * -1 means no port yet; toString leaves the port out until a positive one is set.
	 */
	protected int port = -1;
	protected FileReceiveOutputLog outputLog;

	public String toString() {
		// If getFTPClientType returns "FTP", host "myhost" and port 21 give "FTP host
		// [myhost:21]".
		String h = ip == null ? "unknown host" : ip;

		return getFTPClientType() + " host ["
				+ (port > 0 ? h + ":" + port : h) + "]";
	}

	public String getName() {
		return toString();
	}

	/**
	 * This label begins every log message built by the helpers below.
	 */
	protected abstract String getFTPClientType();

	protected String getLogMessage(String m) {
		// E.g. "Connected to" becomes "Connected to FTP host [myhost:21]."
		return m + " " + getName() + ".";
	}

	protected String getLogMessage(String s1, String s2) {
		return getLogMessage(s1) + " " + s2;
	}

	protected String getErrorLogMessage(String s1, String s2, Throwable e) {
		return getErrorLogMessage(getLogMessage(s1, s2), e);
	}

	protected String getErrorLogMessage(String s1, Throwable e) {
		// The stack trace follows the message on a new line.
		return getLogMessage(s1) + "\n" + JCSLog.getExceptionStack(e);
	}

	/**
	 * Parse the FTP server's IP address and its port from the host string
	 * ("ip" or "ip:port").
	 * 
	 * @param host
	 *            The parameterized FTP server's IP address
	 * @param defaultPortValue
	 *            The port value used when none or an invalid one is given
	 */
	protected void initIpPort(String host, int defaultPortValue) {
		// host must not be null. Only a colon after the first character splits it, so ":21" stays
		// the whole ip with the default port.
		ip = host;
		port = defaultPortValue;

		// Test the port
		if (host.indexOf(":") > 0) {
			ip = host.substring(0, host.indexOf(":"));
			// Everything after the first colon is the port, so "h:21:x" fails to parse and the
			// default is kept.
			String strport = host.substring(host.indexOf(":") + 1, host.length());

			try {
				port = Integer.parseInt(strport);
			} catch (NumberFormatException ignore) {
				port = defaultPortValue;
			}
		}
	}

	/**
	 * Set the FTP log utility.
	 * 
	 * @param outputLog
	 *            The parameterized FTP log
	 */
	protected void setOutputLog(FileReceiveOutputLog outputLog) {
		this.outputLog = outputLog;
	}

	/**
	 * Log in the FTP server
	 * 
	 * @param port
	 *            FTP Server's port
	 * @param username
	 *            FTP User
	 * @param passwd
	 *            FTP Password
	 * @throws FTPHandlerException
	 */
	protected abstract void connect(int port, String username, String passwd) throws FTPHandlerException;

	/**
	 * Set the FTP connection's file transfer mode. The absolute implementation is
	 * left to the sub-class.
	 * 
	 * @throws FTPHandlerException
	 */
	protected abstract void setBinary() throws FTPHandlerException;

	/**
	 * Enable the local passive mode
	 */
	protected abstract void setLocalPassiveMode();

	/**
	 * Enable the local active mode
	 */
	protected abstract void setLocalActiveMode();

	/**
	 * Disconnect from the FTP server
	 * 
	 * @throws IOException
	 */
	protected abstract void disconnect() throws IOException;

	/**
	 * List the files in a certain directory on the FTP server
	 * 
	 * @param directory
	 *            The FTP server's directory used to receive
	 * @param filter
	 *            FTP Files selection filter. Only the filtered file can be
	 *            received to the local directory
	 * @param diffFiles
	 *            The filtered files list which are different from the backing
	 *            up
	 * @return A FTPHandlerFile list. These files are the filtered files in the
	 *         directory.
	 * @throws FTPHandlerException
	 */
	protected abstract List<FTPHandlerFile> listFiles(String directory, FileTitleFilter filter,
			List<String> diffFiles) throws FTPHandlerException;

	/**
	 * Delete a file on the FTP server
	 * 
	 * @param fileName
	 *            The absolute file's path
	 * @return Delete file successfully or failure
	 * @throws FTPHandlerException
	 */
	protected abstract boolean deleteFile(String fileName) throws FTPHandlerException;

	/**
	 * Move a file to another directory on the FTP server.
	 * 
	 * @param fromDir
	 *            A file's original path
	 * @param toDir
	 *            A file's destination path
	 * @param name
	 *            The same file name in both the original and the destination
	 *            directory
	 * @param myName
	 *            The same file name in both the original and the destination
	 *            directory
	 * @return Rename a file successfully or failure
	 * @throws FTPHandlerException
	 */
	protected abstract boolean moveFile(String fromDir, String toDir, String name, String myName)
			throws FTPHandlerException;

	/**
	 * Receive a remote file to the local computer
	 * 
	 * @param remoteFile
	 *            The absolute remote file's path
	 * @param localFile
	 *            The local file's directory
	 * @param check3minutes
	 *            Check 3 minutes or not
	 * @return Receive a file successfully or failure
	 * @throws FTPHandlerException
	 */
	protected abstract boolean receiveFile(String remoteFile, String localFile, long check3minutes)
			throws FTPHandlerException;

	/**
	 * Parse the argument string to a Map. The argument string format is
	 * att1=value1&att2=value2
	 * 
	 * @param str
	 *            The argument need to be analysised
	 * @return A HashMap which contained all the parsed arguments.
	 */
	protected Map<String, String> parseArg(String str) {
		Map<String, String> retMap = new HashMap<String, String>();
		// str must not be null.
		String[] argAry = str.split("&");

		for (String arg : argAry) {
			// Pairs without a value are dropped and text after a second "=" is lost:
			// "a=1&b=&c=2=3" gives {a=1, c=2}. A repeated key keeps its last value.
			String[] atrs = arg.split("=");

			if (atrs.length > 1) {
				retMap.put(atrs[0], atrs[1]);
			}
		}

		return retMap;
	}
}
