package com.lanmeren.dm.core;

import com.lanmeren.dm.transformer.Token;

/**
 * Error of a transformer or of a transform rule. Made with the rule token where it was found, it
 * records the token's line and index (DMContext ERROR_LINE, ERROR_INDEX) for the error listing.
 */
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

	public DMTransformerException(String message, Token token) {
		super(message);
		markPosition(token);
	}

	static void markPosition(Token token) {
		if (token != null && token.getLine() != null && token.getIndex() != null) {
			DMContext.put("ERROR_LINE", token.getLine());
			DMContext.put("ERROR_INDEX", token.getIndex());
		}
	}
}
