/*
 * Bean for one control-file line: target file name, expected byte size and optional record count,
 * plus the control file name and corrupt flag set by doControl.
 */
package com.lanmeren.filesource.ctrl;

/**
 * This is the bean for record in control file.<br>
 * 
 */
public class CtrlFileRecord {
	private String filename = "";
	private long size = 0;
	/**
	 * Stays 0 when the line has only two columns.
	 */
	private long record = 0;
	private String controlFileName = "";
	/**
	 * Null until doControl checks the file; true means size mismatch.
	 */
	private Boolean isCorrupt;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getRecord() {
		return record;
	}

	public void setRecord(long record) {
		this.record = record;
	}

	public String getControlFileName() {
		return controlFileName;
	}

	public void setControlFileName(String controlFileName) {
		this.controlFileName = controlFileName;
	}

	public Boolean getIsCorrupt() {
		return isCorrupt;
	}

	public void setIsCorrupt(Boolean isCorrupt) {
		this.isCorrupt = isCorrupt;
	}
}
