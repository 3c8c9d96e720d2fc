package com.lanmeren.jcs.server.dependency;

/**
 * A job dependency that can't be checked.
 */
public class JCSDependencyException extends Exception {

	private static final long serialVersionUID = 1L;

	public JCSDependencyException(String message) {
		super(message);
	}
}
