/*
 * The exception of a reader plugin; DMReader's run keeps one thrown by close as the plugin's
 * error.
 */
package com.lanmeren.dm.core;

public class DMReaderException extends DMException {
	private static final long serialVersionUID = 1L;

	public DMReaderException(String message) {
		super(message);
	}

	public DMReaderException(Throwable cause) {
		super(cause);
	}

	public DMReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
