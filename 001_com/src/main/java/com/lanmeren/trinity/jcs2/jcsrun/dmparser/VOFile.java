/*
 * Holds one file entry's count, name, path, size and control values as strings with bean
 * accessors. Each field starts as null, and nothing is parsed or validated here.
 */
package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

/**
 * A file element of a DM plugin's assigned input.
 */
public class VOFile {

	/**
	 * file_count and file_size are text, so arithmetic on them needs a parse first, e.g. "1024" to
	 * 1024.
	 */
	private String file_count;
	private String file_name;
	private String file_path;
	private String file_size;
	private String file_control;

	public String getFile_count() {
		return file_count;
	}

	public void setFile_count(String file_count) {
		this.file_count = file_count;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public String getFile_size() {
		return file_size;
	}

	public void setFile_size(String file_size) {
		this.file_size = file_size;
	}

	public String getFile_control() {
		return file_control;
	}

	public void setFile_control(String file_control) {
		this.file_control = file_control;
	}

}
