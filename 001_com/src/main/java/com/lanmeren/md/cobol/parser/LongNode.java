/*
 * Identity node the parser builds for integer literals, keeping the text and its long value;
 * non-numeric text throws NumberFormatException here.
 */
package com.lanmeren.md.cobol.parser;

public class LongNode extends Cobol85IdentityNode {
	private String valueString;
	private Long value;
	
	public LongNode(Cobol85IdentityToken token, String value) {
		super(token);
		this.valueString = value;
		this.value = Long.parseLong(value);
	}
	
	public Long getValue() {
		return value;
	}

	public String getValueString() {
		return valueString;
	}
}
