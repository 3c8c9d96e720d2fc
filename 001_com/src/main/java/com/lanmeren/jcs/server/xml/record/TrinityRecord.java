/*
 * Carries the seven counts of a step's record block as plain strings; TrinityRecordParser creates
 * one for each successful parse and fills every field through the setters.
 */
package com.lanmeren.jcs.server.xml.record;

/**
 * The row counts of a step, from the record block of the agent's step output.
 */
public class TrinityRecord {

	/**
	 * Each value is the trimmed text inside its tag, or null when the block lacks that tag;
	 * nothing here converts it to a number, so callers parse it themselves and must handle null.
	 */
	private String read;
	private String insert;
	private String update;
	private String delete;
	private String error1;
	private String error2;
	private String error3;

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getInsert() {
		return insert;
	}

	public void setInsert(String insert) {
		this.insert = insert;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getDelete() {
		return delete;
	}

	public void setDelete(String delete) {
		this.delete = delete;
	}

	public String getError1() {
		return error1;
	}

	public void setError1(String error1) {
		this.error1 = error1;
	}

	public String getError2() {
		return error2;
	}

	public void setError2(String error2) {
		this.error2 = error2;
	}

	public String getError3() {
		return error3;
	}

	public void setError3(String error3) {
		this.error3 = error3;
	}
}
