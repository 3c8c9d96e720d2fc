package com.lanmeren.dm.core;

/**
 * Thrown by the abort rule: the transformer stops the job.
 */
public class DMTransformerAbortException extends DMTransformerException {
	private static final long serialVersionUID = 1L;

	public DMTransformerAbortException(String message) {
		super(message);
	}
}
