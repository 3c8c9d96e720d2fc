package com.lanmeren.jcs.agent.filesource.file;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.lanmeren.jcs.agent.file.SuperFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JSchFTPFile extends SuperFile{

	private ChannelSftp chSftp;
	private String path;
	private ChannelSftp.LsEntry ffile;
	
	@Deprecated
	public JSchFTPFile(File file, boolean check3minutes) {
		super(file, check3minutes);
	}
	
	/**
	 * 
	 * @param file		local file handed to the super class
	 * @param check3minutes	if true, the file starts as not ready
	 * @param channelSftp	SFTP channel used to query the remote file
	 * @param path		remote directory of the file, or null
	 * @param lsfile	remote directory entry of the file
	 */
	public JSchFTPFile(File file,boolean check3minutes,ChannelSftp channelSftp,String path,ChannelSftp.LsEntry lsfile) {

		// Super always gets false; readiness is then cleared only when check3minutes is set.
		super(file, false);
		if(check3minutes)
			setIsReady(false);
		this.chSftp = channelSftp;
		this.path = path;
		this.ffile = lsfile;
		// Backslashes become '/' because File joins with the platform separator, while SFTP paths
		// use '/'. With path "in" and name "a.txt", Windows gives "in\a.txt", which becomes
		// "in/a.txt".
		if(path == null)
		{
			// eg msSQL.txt
			this.path = lsfile.getFilename().replaceAll("\\\\", "/");
		}else
		{	
			this.path = (new File(path,lsfile.getFilename())).getPath().replaceAll("\\\\", "/");
		}

	}


	/**
	 * Not supported for SFTP files; does nothing.
	 */
	@Override
	public void copyFileTo(String dest) {
		
	}

	/**
	 * Gets the file name for the java file instance.
	 */
	@Override
	public String getFileName() {

		// Comes from the directory listing entry, with no remote call.
		return ffile.getFilename();
	}

	/**
	 * Gets the size of the file.
	 * @return file size as a long, or 0 if not connected or on error.
	 */
	@Override
	public long getFileSize() {

		try {
			// A result of 0 can mean an empty file, a closed channel or a failed lstat.
			if(chSftp.isConnected())
				return chSftp.lstat(path).getSize();
			else
				return 0l;
		} catch (SftpException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0l;
	}

	/**
	 * Gets the last modification time of the file.
	 * @return time as a long (time in milliseconds).
	 */
	@Override
	public Long lastModified() {
		// getMTime is in seconds; multiplying by 1000L widens to long first, so 1,000 s gives
		// 1,000,000 ms.
		return ffile.getAttrs().getMTime() * 1000L;
	}


	/**
	 * Gets the last modification time of the file.
	 * @return date time as a label (date format yyyy-MM-dd HH:mm:ss).
	 */
	@Override
	public String lastModifiedDataTime() {
		// Formatted in the JVM's default time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ffile.getAttrs().getMTime() * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(c.getTime());
	}

	/**
	 * Not supported for SFTP files; does nothing.
	 */
	@Override
	public void moveFileTo(String dest) {
		
	}
	
	public ChannelSftp.LsEntry getFile() {
		return ffile;
	}
}
