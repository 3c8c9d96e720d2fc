package com.lanmeren.jcs.agent.filesource.file;

/**
 * A file listed on the FTP or SFTP server: its name, size and last change (epoch ms).
 */
public class FTPHandlerFile {

	private String name;
	private long size;
	private Long timestamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

}
