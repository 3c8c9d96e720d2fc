package com.lanmeren.dm.core;

public class DMWriterException extends DMException {
	private static final long serialVersionUID = 1L;

	public DMWriterException(String message) {
		super(message);
	}

	public DMWriterException(Throwable cause) {
		super(cause);
	}

	public DMWriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
