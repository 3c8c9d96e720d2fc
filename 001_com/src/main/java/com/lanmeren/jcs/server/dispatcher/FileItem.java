/*
 * Plain holder for a file's directory, name, extension, path, status, owner, note and remark.
 * Setters store values as given, and getters return an empty string in place of null.
 */
package com.lanmeren.jcs.server.dispatcher;

public class FileItem {

	private String directory;
	private String fileName;
	private String fileExt;
	private String filePath;
	private String status;
	private String owner;
	private String note;
	private String remark;

	/**
	 * filePath is stored apart from directory and fileName, and nothing here joins them.
	 */
	public String getFilePath() {
		return nullToEmpty(filePath);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDirectory() {
		return nullToEmpty(directory);
	}

	public void setDirectory(String dir) {
		this.directory = dir;
	}

	public String getFileName() {
		return nullToEmpty(fileName);
	}

	public void setFileName(String fName) {
		this.fileName = fName;
	}

	public String getFileExt() {
		return nullToEmpty(fileExt);
	}

	public void setFileExt(String fExt) {
		this.fileExt = fExt;
	}

	public String getStatus() {
		return nullToEmpty(status);
	}

	public void setStatus(String s) {
		this.status = s;
	}

	public String getOwner() {
		return nullToEmpty(owner);
	}

	public void setOwner(String o) {
		this.owner = o;
	}

	public String getNote() {
		return nullToEmpty(note);
	}

	public void setNote(String n) {
		this.note = n;
	}

	public String getRemark() {
		return nullToEmpty(remark);
	}

	public void setRemark(String r) {
		this.remark = r;
	}

	/**
	 * A getter therefore cannot tell a field never set from one set to empty; after
	 * setOwner(null), getOwner() returns an empty string.
	 */
	private String nullToEmpty(String input) {
		return (input == null) ? "" : input;
	}

}
