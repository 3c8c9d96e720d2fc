/*
 * Wraps one entry from an FTP listing, together with the FTPClient that listed it, as a SuperFile.
 * The remote path is built once in the constructor with forward slashes. getFileSize queries the
 * live connection through the SIZE command, while both timestamp methods read the listing entry.
 */
package com.lanmeren.jcs.agent.filesource.file;

import com.lanmeren.jcs.agent.file.SuperFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class ApacheFTPFile extends SuperFile {

	private FTPFile ffile;
	private FTPClient client;
	private String path;
	private String encoding;

	/**
	 * @param file
	 * @param check3minutes
	 */
	@Deprecated
	public ApacheFTPFile(File file, boolean check3minutes) {
		super(file, check3minutes);
	}

	public ApacheFTPFile(File file, boolean check3minutes, FTPClient c,
			String path, FTPFile f, String sName) {
		// The superclass always receives false. A true check3minutes instead marks the file not
		// ready afterwards through setIsReady(false).
		super(file, false);
		if (check3minutes) {
			this.setIsReady(false);
		}

		client = c;
		this.path = path;
		this.encoding = sName;
		ffile = f;

		// The path is the entry name alone, or the given directory joined with the name.
		// Backslashes become slashes, so "in" and "a.txt" give "in/a.txt" on any platform.
		if (path == null) {
			this.path = ffile.getName().replaceAll("\\\\", "/");
		} else {
			this.path = new File(path, ffile.getName()).getPath().replaceAll(
					"\\\\", "/");
		}

	}

	@Override
	public void copyFileTo(String targetFilePath) {
	}

	@Override
	public String getFileName() {
		return ffile.getName();
	}

	@Override
	public long getFileSize() {
		long fileSize = 0l;
		try {
			if (!client.isConnected()) {
				return 0l;
			}

			// The path bytes are decoded again with the configured encoding before being sent.
			client.sendCommand("SIZE",
					new String(path.getBytes(), encoding));
			String size = client.getReplyString();
			// A reply such as "213 1024" loses its three-digit code and space, giving 1024. A
			// non-numeric reply, an I/O failure or a closed connection all yield 0.
			fileSize = Long.valueOf(size.substring(4).trim());

			return fileSize;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException ex) {
		}
		return 0l;
	}

	@Override
	public Long lastModified() {
		return ffile.getTimestamp().getTime().getTime();
	}

	@Override
	public String lastModifiedDataTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ffile
				.getTimestamp().getTime());
	}

	@Override
	public void moveFileTo(String targetFilePath) {
	}

	public FTPFile getFile() {
		return ffile;
	}

}
