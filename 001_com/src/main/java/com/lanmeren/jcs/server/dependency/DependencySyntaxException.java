package com.lanmeren.jcs.server.dependency;

/**
 * A job dependency rule that JobDependencySyntaxParser can't parse.
 */
public class DependencySyntaxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DependencySyntaxException(String message) {
		super(message);
	}
}
