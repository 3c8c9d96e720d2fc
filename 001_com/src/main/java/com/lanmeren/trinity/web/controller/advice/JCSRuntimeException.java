/*
 * Unchecked exception that the controller advice maps to a 500 response. It wraps either a message
 * or a cause.
 */
package com.lanmeren.trinity.web.controller.advice;

public class JCSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 9139099539616039432L;
	
	public JCSRuntimeException(String msg) {
		super(msg);
	}
	
	public JCSRuntimeException(Throwable t) {
		super(t);
	}

}
