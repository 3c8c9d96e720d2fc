/*
 * Holds eight text attributes describing one file: name, path, creation and receive times, size,
 * record count, control file and result. Setters store values as given, and every getter passes
 * through get, so an unset field reads as an empty string rather than null.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

public class FileItem {
	private String fileitem_filename;
	private String fileitem_filepath;
	private String fileitem_createdatetime;
	private String fileitem_receivedatetime;
	/**
	 * Size, record count and the times are kept as strings; nothing here parses or checks them.
	 */
	private String fileitem_size;
	private String fileitem_record;
	private String fileitem_controlfile;
	private String fileitem_result;

	public String getFileitem_receivedatetime() {
		return get(fileitem_receivedatetime);
	}

	public void setFileitem_receivedatetime(String fileitem_receivedatetime) {
		this.fileitem_receivedatetime = fileitem_receivedatetime;
	}

	public String getFileitem_filename() {
		return get(fileitem_filename);
	}

	public void setFileitem_filename(String fileitem_filename) {
		this.fileitem_filename = fileitem_filename;
	}

	public String getFileitem_filepath() {
		return get(fileitem_filepath);
	}

	public void setFileitem_filepath(String fileitem_filepath) {
		this.fileitem_filepath = fileitem_filepath;
	}

	public String getFileitem_createdatetime() {
		return get(fileitem_createdatetime);
	}

	public void setFileitem_createdatetime(String fileitem_createdatetime) {
		this.fileitem_createdatetime = fileitem_createdatetime;
	}

	public String getFileitem_size() {
		return get(fileitem_size);
	}

	public void setFileitem_size(String fileitem_size) {
		this.fileitem_size = fileitem_size;
	}

	public String getFileitem_record() {
		return get(fileitem_record);
	}

	public void setFileitem_record(String fileitem_record) {
		this.fileitem_record = fileitem_record;
	}

	public String getFileitem_controlfile() {
		return get(fileitem_controlfile);
	}

	public void setFileitem_controlfile(String fileitem_controlfile) {
		this.fileitem_controlfile = fileitem_controlfile;
	}

	public String getFileitem_result() {
		return get(fileitem_result);
	}

	public void setFileitem_result(String fileitem_result) {
        this.fileitem_result = fileitem_result;
	}

	/**
	 * A new FileItem returns "" from getFileitem_result(), as it does after
	 * setFileitem_result(null), while a stored value, empty or not, comes back unchanged.
	 */
	private String get(String value) {
	    return (value == null ? "" : value);
    }
}
