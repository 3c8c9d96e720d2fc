package com.lanmeren.bd;

/**
 * A failure of a big-data operation, with its error code.
 */
public class BDException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public BDException(String message, int code) {
		super(message);
		this.code = code;
	}

	public BDException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public BDException(Throwable cause, int code) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
