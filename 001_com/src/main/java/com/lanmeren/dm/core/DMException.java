/*
 * A checked exception of the data-movement engine. Its three constructors pass a message, a cause,
 * or both, to Exception.
 */
package com.lanmeren.dm.core;

/**
 * Error of the data-movement engine.
 */
public class DMException extends Exception {
	private static final long serialVersionUID = 1L;

	public DMException(String message) {
		super(message);
	}

	public DMException(Throwable cause) {
		super(cause);
	}

	public DMException(String message, Throwable cause) {
		super(message, cause);
	}
}
