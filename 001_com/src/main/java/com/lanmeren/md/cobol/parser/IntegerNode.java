/*
 * Identity node the parser builds for level numbers, keeping both the original text and its int
 * value.
 */
package com.lanmeren.md.cobol.parser;

public class IntegerNode extends Cobol85IdentityNode {
	private String valueString;
	private Integer value;
	
	public IntegerNode(Cobol85IdentityToken token, String value) {
		super(token);
		this.valueString = value;
		// Parsed at construction; text that is not a base-10 int throws NumberFormatException.
		this.value = Integer.parseInt(value);
	}
	
	public Integer getValue() {
		return value;
	}
	public String getValueString() {
		return valueString;
	}
}
