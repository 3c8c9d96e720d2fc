/*
 * Identity node holding the text of a literal string or quoted literal found by the parser.
 */
package com.lanmeren.md.cobol.parser;

public class StringNode extends Cobol85IdentityNode {
	private String value;

	public StringNode(Cobol85IdentityToken token, String value) {
		super(token);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
