/*
 * Gives a single FTP/FTPS/FTPES/SFTP client that picks its protocol from a scheme prefix on the
 * host and the sftp flag. The constructor strips the prefix, sets the protocol flags and creates
 * the matching client implementation. Every later call delegates to that implementation. Downloads
 * go to a temporary ".tmp" file that is renamed into place. Listings come back sorted oldest first
 * and never null. setOutputLog passes the progress log on to the implementation, and calls fail
 * unless connect has succeeded.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.jcs.agent.cryptogram.Crypto;
import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.trinity.jcs2.jcsrun.utility.TrinityJCSXML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FTPHandler implements FTPHandlerInterface 
{
	private String host = "";
	private String username = "";
	private String password = "";
	private boolean binary;
	private boolean passive;
	private boolean sftp;
	private boolean ftps;
	private boolean ftpes;
	private int timeout;
	/**
	 * Null until setOutputLog is called; it is forwarded to clientImpl.
	 */
	private FileReceiveOutputLog outputLog;

	private String encoding = "UTF-8";// default file name encoding
	private String ftpServerEncoding = "UTF-8";// default file name encoding
	/**
	 * Suffix for the temporary download file.
	 */
	private final String TEMP_NAME = ".tmp";

	/**
	 * True when host began with a recognised scheme prefix.
	 */
	private boolean isFTPEnhance = false;
	
	private FTPClientHandler clientImpl;
	
	public FTPHandler(String host, String username, String password) 
	{
		this(host, username, password, false, false, false, 0);
		//host is like as follows:
		//"ftps://ip host" -> uses FTPS
		//"ftpes://ip host" -> uses FTPES
	}
	
	/**
	 * Protocol options are true only when the XML value is "1"; the timeout is fixed at 60000.
	 */
	public FTPHandler(TrinityJCSXML trixml) 
	{
		this(trixml.getFsftp_ftpserver(),
				trixml.getFsftp_ftpuser(),
				trixml.getFsftp_ftppassword(),
				"1".equals(trixml.getFtp_binary()),
				"1".equals(trixml.getFtp_passive()),
				"1".equals(trixml.getFtp_sftp()),
				60000);
	}
	
	public FTPHandler(String host, String username, String password,
			boolean binary, boolean passive, boolean sftp, int timeout) 
	{
		this.host = host;
		this.username = username;
		this.password = password;
		this.binary = binary;
		this.passive = passive;
		this.sftp = sftp;
		this.timeout = timeout;
		isFTPEnhance = checkIsEnhance(host);
		// outputLog is still null here; setOutputLog forwards it later.
		initializeClientImpl();
	}

	private boolean checkIsEnhance(String host) {
		if(host.toLowerCase().startsWith("ftp://")) {
			sftp=false;
			ftps=false;
			ftpes=false;
			this.host = host.substring(6);
			return true;
		}else if(host.toLowerCase().startsWith("ftps://")) {
			sftp=false;
			ftps=true;
			ftpes=false;
			this.host = host.substring(7);
			return true;
		}else if(host.toLowerCase().startsWith("ftpes://")) {
			sftp=false;
			ftps=false;
			ftpes=true;
			this.host = host.substring(8);
			return true;
		}else if(host.toLowerCase().startsWith("sftp://")){
			sftp=true;
			ftps=false;
			ftpes=false;
			this.host = host.substring(7);
			return true;
		}
		return false;
	}

	private void initializeClientImpl()
	{
		// sftp wins; otherwise a prefixed host passes its ftps/ftpes flags and an unprefixed host
		// uses the plain constructor.
		if (sftp)
		{
			clientImpl = new FTPClientHandlerJSchImpl(host,encoding,ftpServerEncoding);
		}
		else
		{
			if(isFTPEnhance)
			{
				clientImpl = new FTPClientHandlerApachCommonImpl(host,encoding,ftpServerEncoding,Boolean.valueOf(ftps), Boolean.valueOf(ftpes));
			}
			else
			{
				clientImpl = new FTPClientHandlerApachCommonImpl(host,encoding,ftpServerEncoding);
			}
		}
		
		clientImpl.setOutputLog(outputLog);
	}
	
	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#connect()
	 */
	public boolean connect() throws FTPHandlerException 
	{
		try 
		{			
			// A null or empty decryption result falls back to the configured password as it is.
			String tmp = Crypto.getDecryptString(this.password);
			if(null==tmp || "".equals(tmp)){
				//Nothing decrypted: use the password as configured
				tmp = this.password;
			}
			clientImpl.connect(timeout,username,tmp);
			// Transfer and passive/active modes are applied only after the connection is open; the
			// SFTP implementation ignores them.
			if (binary) 
			{
				clientImpl.setBinary();
			}
			if (passive) 
			{
				clientImpl.setLocalPassiveMode();
			} 
			else 
			{
				clientImpl.setLocalActiveMode();
			}
			JCSLog.log(3, FTPHandler.class, clientImpl.getLogMessage("Connected as user ["
					+ username + "] to"));
		} catch (FTPHandlerException e) 
		{
			// FTPHandlerException passes through as it is; any other exception is wrapped with the
			// log context.
			throw e;
		} catch (Exception e) 
		{
			String excpMsg =  clientImpl.getErrorLogMessage("Failed to connect as user ["
					+ username + "] to", e);
			throw new FTPHandlerException(excpMsg);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#disconnect()
	 */
	public void disconnect() throws FTPHandlerException 	
	{
		try 
		{
				clientImpl.disconnect();
				JCSLog.log(3, FTPHandler.class, "Disconnected from FTP host["
						+ host + "] as user[" + username + "].");
		} 
		catch (IOException e) 
		{
				String excpMsg = "Failed to disconnect from FTP host["+host+"] as user["+username+"]. \n" + JCSLog.getExceptionStack(e);  
				throw new FTPHandlerException(excpMsg);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#receiveFile(java.lang.String, java.lang.String)
	 */
	public boolean receiveFile(String input, String output)
			throws FTPHandlerException 
	{
		// -1 means the remote timestamp is not applied to the local file.
		return receiveFile(input,output,-1);
	}
	
	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#receiveFile(java.lang.String, java.lang.String, long)
	 */
	public boolean receiveFile(String input, String output, long timestamp)
			throws FTPHandlerException 
	{
		// For example, output "/data/in/a.csv" downloads first to "/data/in/a.csv.tmp".
		String tempOutput = output + TEMP_NAME;
		File tempFile = new File(tempOutput);
		File targetFile = new File(output);
		
		// Any old temp or target file is deleted first, so the rename below meets no existing
		// target.
		if (tempFile.exists())
		{
			tempFile.delete();
		}
		
		if (targetFile.exists())
		{
			targetFile.delete();
		}
		
		try 
		{
			clientImpl.receiveFile(input, tempOutput, timestamp);
			
			if (timestamp != -1)
			{
				tempFile.setLastModified(timestamp);
			}
			
			// renameTo returning false is turned into an exception, and the temp file is deleted
			// in the catch below.
			if (!tempFile.renameTo(targetFile))
			{
				throw new FTPHandlerException("Failed to rename file[" + tempOutput + "] to file[" + output + "].");
			}
			
			JCSLog.log(3, FTPHandler.class, 
				clientImpl.getLogMessage("Downloaded file["	+ input + "] to file["	+ output + "], size:["+targetFile.length() + "] from"));
			
			return true;
	
		} catch (FTPHandlerException e) {
			tempFile.delete();			
			throw e;
	
		}catch (Exception e) {
			String excpMsg = clientImpl.getErrorLogMessage(
					"Failed to download file[" + input + "] from", e);
			// Whatever the failure, the partial temp file is removed before the exception
			// propagates.
			tempFile.delete();
			throw new FTPHandlerException(excpMsg);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#listFiles(java.lang.String)
	 */
	public FTPHandlerFile[] listFiles(String regex) 
	{
		// A null path is passed to the implementation; the SFTP implementation lists the current
		// directory for it.
		return listFiles(null,regex);
	}
	
	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#listFiles(java.lang.String, java.lang.String)
	 */
	public FTPHandlerFile[] listFiles(String path, String regex) 
	{
		JCSLog.info(getClass(), "path["+path+"] regex["+regex+"]");
		FTPHandlerFile[] handlerfile = null;
		try 
		{
			// The regex is wrapped in a FileTitleFilter and applied to each entry name.
			FileTitleFilter ftf = new FileTitleFilter(regex);
			List<String> nameList = new ArrayList<String>();
			List<FTPHandlerFile> fhf = clientImpl.listFiles(path, ftf, nameList);

			if (null != fhf && !fhf.isEmpty())
			{
				Collections.sort(fhf,new SortFTPHandlerFile());
				handlerfile = fhf.toArray(new FTPHandlerFile[0]);
			}
			JCSLog.log(3, FTPHandler.class, "Search returns files"+nameList+" by regex["+regex+"] in directory["+path+"] on FTP["+host+"].");
		} catch (Exception e) {
			JCSLog.error(getClass(), e);
		}

		// Always returns an array, empty when nothing matched or the listing failed.
		return handlerfile == null ? new FTPHandlerFile[0] : handlerfile;
		
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#listFiles(java.lang.String, com.lanmeren.jcs.agent.file.FileTitleFilter)
	 */
	public FTPHandlerFile[] listFiles(String path, FileTitleFilter ftf) 
	{
		JCSLog.info(getClass(), "path["+path+"]");
		FTPHandlerFile[] handlerfile = null;
		try 
		{
			List<String> nameList = new ArrayList<String>();
			List<FTPHandlerFile> fhf = clientImpl.listFiles(path, ftf, nameList);
			
			if (null != fhf && !fhf.isEmpty())
			{
				Collections.sort(fhf,new SortFTPHandlerFile());
				handlerfile = fhf.toArray(new FTPHandlerFile[0]);
			}
			JCSLog.log(3, FTPHandler.class, "Search returns files in directory["+path+"] on FTP["+host+"].");
		} catch (Exception e) {
			JCSLog.error(getClass(), e);
		}

		return handlerfile == null ? new FTPHandlerFile[0] : handlerfile;
		
	}
	
	/**
	 * Orders files by ascending timestamp, oldest first.
	 */
	class SortFTPHandlerFile implements Comparator<FTPHandlerFile>
	{
		public int compare(FTPHandlerFile o1, FTPHandlerFile o2) 
		{
			Long l1 = o1.getTimestamp();
			Long l2 = o2.getTimestamp();
			
			return l1.compareTo(l2);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#deleteFile(java.lang.String)
	 */
	public boolean deleteFile(String filename) throws FTPHandlerException 
	{
		// Each backslash becomes "/", for example "in\a.csv" becomes "in/a.csv".
		filename = filename.replaceAll("\\\\", "/");
		try 
		{
			clientImpl.deleteFile(filename);
		} 
		catch (FTPHandlerException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			String msg = clientImpl.getErrorLogMessage("Failed to delete file [" + filename
					+ "] as user [" + username + "] in", e);
			throw new FTPHandlerException(msg);
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanmeren.jcs.agent.filesource.file.FTPHandlerInterface#moveFile(java.lang.String, java.lang.String, java.lang.String)
	 */
	public boolean moveFile(String oldfile, String newpath, String newfile) throws FTPHandlerException 
	{
		String delimiter = "/";
		// The delimiter is "\" when oldfile contains any backslash, else "/"; it joins newpath and
		// newfile.
		int idx = oldfile.indexOf("\\");
		if (idx!=-1) delimiter="\\"; 
		
		try 
		{
			clientImpl.moveFile(delimiter, oldfile, newpath, newfile);

			String msg = clientImpl.getLogMessage("Moved file ["
					+ oldfile + "] to [" + newpath + delimiter + newfile
					+ "] in");
			
			JCSLog.log(3, FTPHandler.class, msg);		
		} 
		catch (FTPHandlerException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			String msg = clientImpl.getErrorLogMessage("Failed to move file from [" + oldfile
					+ "] to [" + newpath + delimiter + newfile + "] as user [" + username
					+ "] in", e);
			throw new FTPHandlerException(msg);
		}

		return true;
	}

	@Override
	public void setOutputLog(FileReceiveOutputLog outputLog) {
		this.outputLog = outputLog;
		// The null check covers any call made before clientImpl is created.
		if (clientImpl != null) {
			clientImpl.setOutputLog(outputLog);
		}
	}
}
