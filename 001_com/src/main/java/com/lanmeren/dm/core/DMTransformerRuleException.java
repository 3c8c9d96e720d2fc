package com.lanmeren.dm.core;

import com.lanmeren.dm.transformer.Token;

/**
 * A syntax error in a transform rule, with the token where it was found.
 */
public class DMTransformerRuleException extends DMTransformerException {
	private static final long serialVersionUID = 1L;

	private transient Object token;

	public DMTransformerRuleException(String message) {
		super(message);
	}

	public DMTransformerRuleException(Throwable cause) {
		super(cause);
	}

	public DMTransformerRuleException(Token token) {
		super("Illegal syntax at '" + (token == null ? "" : token.getRuletext()) + "'");
		this.token = token;
	}

	public DMTransformerRuleException(String message, Object token) {
		super(message);
		this.token = token;
	}

	public DMTransformerRuleException(String message, Throwable cause, Object token) {
		super(message, cause);
		this.token = token;
	}

	public Object getToken() {
		return token;
	}
}
