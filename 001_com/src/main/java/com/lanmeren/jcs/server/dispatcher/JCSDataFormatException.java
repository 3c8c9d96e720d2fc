/*
 * Checked exception carrying a message, used for unknown agents and failed step jumps.
 */
package com.lanmeren.jcs.server.dispatcher;

public class JCSDataFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public JCSDataFormatException(String message) {
		super(message);
	}
}
