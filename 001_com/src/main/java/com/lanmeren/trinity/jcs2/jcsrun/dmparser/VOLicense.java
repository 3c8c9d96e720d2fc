package com.lanmeren.trinity.jcs2.jcsrun.dmparser;

/**
 * A licence element of the DM XML: its id and key text.
 */
public class VOLicense {

	private String id;
	private String key;

	public VOLicense() {
	}

	public VOLicense(String id, String key) {
		this.id = id;
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
