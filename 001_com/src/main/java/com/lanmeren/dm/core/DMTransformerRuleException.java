package com.lanmeren.dm.core;

import com.lanmeren.dm.transformer.Token;

/**
 * A syntax error in a transform rule, at the given token.
 */
public class DMTransformerRuleException extends DMTransformerException {
	private static final long serialVersionUID = 1L;

	public DMTransformerRuleException(String message) {
		super(message);
	}

	public DMTransformerRuleException(Throwable cause) {
		super(cause);
	}

	public DMTransformerRuleException(Token token) {
		super("Illegal syntax at '" + (token == null ? "" : token.getRuletext()) + "'", token);
	}

	public DMTransformerRuleException(String message, Token token) {
		super(message, token);
	}

	public DMTransformerRuleException(String message, Throwable cause, Token token) {
		super(message, cause);
		markPosition(token);
	}
}
