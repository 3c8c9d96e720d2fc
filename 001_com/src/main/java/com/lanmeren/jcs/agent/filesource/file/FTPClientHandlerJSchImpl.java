/*
 * Provides the SFTP side of the file-transfer client on top of JSch. connect opens a
 * password-authenticated session and an sftp channel. The later listing, download, move and delete
 * calls all run on that channel, so connect must succeed before any of them. disconnect closes the
 * channel and then the session. Listing keeps only entries that pass the filter and are neither
 * directories nor links, then drops any that the size-variant check does not report as ready.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.lanmeren.trinity.jcs2.jcsrun.file.FileTitleFilter;
import com.lanmeren.jcs.agent.log.JCSLog;
import com.lanmeren.jcs.agent.utility.PropertyReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * SFTP client built on JSch; encoding, ftpServerEncoding, ip, port and outputLog are inherited
 * fields.
 */
public class FTPClientHandlerJSchImpl extends FTPClientHandler{
	
	/**
	 * SSH session created in connect and shared by the channel; null until connect runs.
	 */
	private Session session;
	/**
	 * The sftp channel that every file operation uses; null until connect succeeds.
	 */
	private ChannelSftp chSftp;

	
	public FTPClientHandlerJSchImpl(String host, String encoding, String ftpServerEncoding)
	{
		this.encoding = encoding;
		this.ftpServerEncoding = ftpServerEncoding;
		
		//Make sure ip port has been correctly initialized
		initIpPort(host,22);
	}
	
	@Override
	protected String getFTPClientType()
	{
		return "SFTP";
	}

	@Override
	protected void connect(int timeout, String usr, String pwd) throws FTPHandlerException
	{
		JSch jsch=new JSch();
		try 
		{
			// A negative port goes to the JSch overload without a port argument.
			if (port >= 0) {
				session = jsch.getSession(usr,ip,port);
			} else {
				//No valid port given: let JSch use its default port
				session = jsch.getSession(usr,ip);
			}
		} 
		catch (JSchException e) 
		{
			String excpMsg = getErrorLogMessage("Failed to get SFTP session as user["+usr+"] to", e);
			throw new FTPHandlerException(excpMsg);
		}
					 
		session.setPassword(pwd);
		Properties config = new Properties(); 
		// Host keys are accepted without a known-hosts check, so the first connection to any host
		// proceeds.
		config.put("StrictHostKeyChecking", "no");
		
		// Each algorithm list puts the named algorithms ahead of the session's current defaults,
		// so both the older and the default algorithms stay available for negotiation.
		String kex_str = session.getConfig("kex");
		kex_str = "diffie-hellman-group1-sha1,diffie-hellman-group14-sha1,"+kex_str;
		config.put("kex",kex_str);
		config.put("cipher.c2s", "aes128-cbc,"+session.getConfig("cipher.c2s"));
		config.put("cipher.s2c", "aes128-cbc,"+session.getConfig("cipher.s2c"));
		config.put("server_host_key", "ssh-rsa,ssh-dss,"+session.getConfig("server_host_key"));
		
		// The config must be set before session.connect below, because negotiation happens during
		// connect.
		session.setConfig(config);
		try {
			session.setTimeout(timeout);
		} catch (JSchException e) {
			String excpMsg = getErrorLogMessage("Failed to set SFTP timeout to ", e);
			throw new FTPHandlerException(excpMsg);
		}
		
		Channel ch;
		try 
		{
			session.connect();
			ch=null;
		} catch (JSchException e) {
			String excpMsg = getErrorLogMessage("Failed to connect session as user["+usr+"] to", e);
			throw new FTPHandlerException(excpMsg);
		}
		
		try 
		{
			ch=session.openChannel("sftp");
		}
		catch (JSchException e) 
		{
			String excpMsg = getErrorLogMessage("Failed to open channel as user["+usr+"] to", e);
			throw new FTPHandlerException(excpMsg);
		}
		
		try 
		{
			ch.connect();
		}
		catch (JSchException e) 
		{
			String excpMsg = getErrorLogMessage("Failed to connect channel as user["+usr+"] to", e);
			throw new FTPHandlerException(excpMsg);
		}

		chSftp = (ChannelSftp)ch;
		try 
		{
			// The server filename encoding applies to names passed to and returned by this channel
			// from here on.
			chSftp.setFilenameEncoding(this.ftpServerEncoding);
		} catch (SftpException e) {
			String excpMsg = getErrorLogMessage("Failed set SFTP filename encoding with ["+this.ftpServerEncoding+"] in", e);
			throw new FTPHandlerException(excpMsg);
		}
	}
	
	protected void disconnect() throws IOException 
	{
		// Null checks let disconnect run after a connect that failed part way; the channel is
		// closed before the session that carries it.
		if (chSftp != null)
		{
			chSftp.disconnect();
		}
		
		if (session!=null)
		{
			session.disconnect();
		}
	}
	
	/**
	 * SFTP has no transfer-type or passive/active modes, so these hooks do nothing.
	 */
	protected void setBinary() throws FTPHandlerException 
	{}
	
	protected void setLocalPassiveMode() 
	{}
	
	protected void setLocalActiveMode() 
	{}
	
	@Override
	protected List<FTPHandlerFile> listFiles(String path, FileTitleFilter filter, List<String> nameList) throws FTPHandlerException 
	{
		Vector<?> vec = null;
		try 
		{
			// A null path lists the current remote directory.
			if (path==null) 
			{
				vec = chSftp.ls(".");
			} 
			else 
			{
				vec = chSftp.ls(path);
			}

		} catch (com.jcraft.jsch.SftpException e) {
			String excpMsg = getErrorLogMessage("Failed list files ["+path+"] in", e);			
			throw new FTPHandlerException(excpMsg);
		}
		
		if (vec != null) 
		{
			List<LsEntry> needCheckList = new ArrayList<LsEntry>();
			List<FTPHandlerFile> fhf = new ArrayList<FTPHandlerFile>();
			
			for(Object f:vec) 
			{
				LsEntry fil = (LsEntry)f;					
				// Entries that pass the filter go on to the type check; directories and links are
				// skipped.
				if (filter.accept(null, fil.getFilename())) 
				{
					if (!fil.getAttrs().isDir() && !fil.getAttrs().isLink())
					{
						needCheckList.add(fil);
					}
				}
			}
			
			// Only entries that survive the readiness check are turned into results and added to
			// nameList.
			needCheckList = filterWaitingFile(needCheckList, path);
			
			for (LsEntry entry : needCheckList) {
				FTPHandlerFile fhfile = new FTPHandlerFile();
				fhfile.setName(entry.getFilename());
				fhfile.setSize(entry.getAttrs().getSize());
				// getMTime is in seconds; the long cast comes before the multiply, so
				// 1,700,000,000 s becomes 1,700,000,000,000 ms instead of overflowing int.
				fhfile.setTimestamp(((long) entry.getAttrs().getMTime()) * 1000L);					
				
				// nameList is an out parameter that the caller supplies and later logs.
				nameList.add(entry.getFilename());
				fhf.add(fhfile);
			}
			
			return fhf;
		}
		
		return Collections.emptyList();
	}

	/**
	 * Filter waiting file. 
	 * @param dataSortedFiles List of file.
	 * @param path Folder path
	 */
	private List<LsEntry> filterWaitingFile(List<LsEntry> dataSortedFiles, String path) {
		// dtrList holds one JSchFTPFile wrapper per entry, and tmpList holds the entries that
		// survive.
		List<JSchFTPFile> dtrList = new ArrayList<JSchFTPFile>();
		List<LsEntry> tmpList = new ArrayList<LsEntry>();

		for (int x = 0; x < dataSortedFiles.size(); x++) {

			LsEntry fil = dataSortedFiles.get(x);
			dtrList.add(new JSchFTPFile(null, true, chSftp, path, fil));
			tmpList.add(fil);
		}
		int poolSize = 1;
		// The worker count comes from a property. A missing or non-numeric value makes parseInt
		// throw NumberFormatException, so the count stays at 1.
		String poolSizeString = PropertyReader.getProperty("FILERECEIVE_FTP_FILECHECKTIME_CONCURRENT_SIZE");
		try {
			poolSize = Integer.parseInt(poolSizeString);
		} catch (NumberFormatException e) {
			// not numeric, use default 1;
		}

		FileSizeVariantCheckValidator<JSchFTPFile> validator = new FileSizeVariantCheckValidator<JSchFTPFile>(dtrList);
		validator.setConcurrentSize(poolSize);
		try {
			if(outputLog != null) {
				outputLog.appendWithTime("FTP File Size Variant Check begin.\n");
			}
			// Blocks until the validator finishes; result false means some files were not checked.
			boolean result = validator.startWaitAndClose();
			System.out.println("result : "+result);
			if(outputLog != null) {
				outputLog.appendWithTime("FTP File Size Variant Check completed" + (result?"":", with some files has not been checked") + ".\n");
			}
		} catch (InterruptedException e) {
			JCSLog.error(JCSAgentFileThread.class, e);
			Thread.currentThread().interrupt();
		}

		for (JSchFTPFile fil : dtrList) {

			// A wrapper that is not ready has its entry removed from tmpList, so that file is not
			// downloaded in this pass.
			if (!fil.isReady()) {
				tmpList.remove(fil.getFile());
				if(outputLog != null) {
					outputLog.append("Pass downloading ftp file[" + fil.getFileName() + "].\n");
				}
			}
		}

		return tmpList;
	}
	
	@Override
	protected boolean deleteFile(String filename) throws FTPHandlerException 
	{
		try 
		{
			// Any SftpException is logged and rethrown; true is returned only on success.
			chSftp.rm(filename);
			JCSLog.log(3, FTPClientHandlerJSchImpl.class, getLogMessage("Deleted file ["+filename+"] in"));
			return true;
		} 
		catch (SftpException e) 
		{
			String msg = getErrorLogMessage("Failed to delete file [" + filename + "] in " , e);
			JCSLog.error(FTPClientHandlerJSchImpl.class, msg);
			throw new FTPHandlerException(msg);
		}
	}

	@Override
	protected boolean moveFile(String delimiter, String oldfile,
			String newpath, String newfile) throws FTPHandlerException 
	{
		// A non-blank newpath is joined in front of newfile, for example "done" + "/" + "a.csv"
		// gives "done/a.csv"; otherwise newfile is used as given.
		if ((newpath!=null) && (newpath.trim().length()>0)) 
		{
			newfile = newpath + delimiter + newfile;
			try 
			{
				// stat failing is taken to mean the directory is absent; mkdir then creates one
				// level only.
				chSftp.stat(newpath);
			} catch (SftpException e) 
			{
				try 
				{
					chSftp.mkdir(newpath);
					JCSLog.log(3, FTPClientHandlerJSchImpl.class, getLogMessage("Move File: created directory ["+newpath+"] in"));
				} catch (SftpException f) 
				{
					String excpMsg = getErrorLogMessage("Move File: Failed to create directory ["+newpath+"] in ", f);
					throw new FTPHandlerException(excpMsg);					
				}
			}
		} 
		
		try 
		{
			chSftp.rename(oldfile, newfile);					
			String msg = getLogMessage("Moved file ["+oldfile+"] to ["+newpath+delimiter+"] in");
			JCSLog.log(3, FTPClientHandlerJSchImpl.class, msg);
			return true;
		} 
		catch (SftpException e) 
		{
			String excpMsg = getErrorLogMessage("Failed to move file ["+oldfile+"] to directory ["+newpath+"] in ", e);
			throw new FTPHandlerException(excpMsg);					
		}
	}

	@Override
	protected boolean receiveFile(String input, String output, long timestamp)
			throws FTPHandlerException 
	{
		try 
		{
			// timestamp is not used here; FTPHandler sets the modification time after the
			// download.
			chSftp.get(input, output);
			return true;			
		} 
		catch (SftpException e) 
		{
			String excpMsg = getErrorLogMessage("Failed to download file["+input+"] from ", e);
			throw new FTPHandlerException(excpMsg);			
		}		
	}

}
