package com.lanmeren.dm.core;

public class DMTransformerException extends DMException {
	private static final long serialVersionUID = 1L;

	public DMTransformerException(String message) {
		super(message);
	}

	public DMTransformerException(Throwable cause) {
		super(cause);
	}

	public DMTransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}
