package com.lanmeren.jcs.server.dependency;

import com.lanmeren.jcs.server.utility.JCSException;

/**
 * A job dependency that can't be checked.
 */
public class JCSDependencyException extends JCSException {

	private static final long serialVersionUID = 1L;

	public JCSDependencyException(String message) {
		super(message);
	}
}
