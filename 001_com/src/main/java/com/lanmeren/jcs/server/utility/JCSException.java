/*
 * Checked exception carrying a message and an optional type string, which stays null unless the
 * two-argument constructor or setType supplies it.
 */
package com.lanmeren.jcs.server.utility;

/**
 * The JCS Exception class
 */
public class JCSException extends Exception {

	private String type;

	private static final long serialVersionUID = -6045772568639499461L;

	public JCSException(String error) {
		super(error);
	}

	public JCSException(String type, String error) {
		super(error);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
