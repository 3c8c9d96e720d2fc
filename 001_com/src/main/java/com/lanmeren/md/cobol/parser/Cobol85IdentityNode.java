/*
 * The COBOL 85 form of IdentityNode, which binds the token type to Cobol85IdentityToken and adds
 * no behaviour.
 */
package com.lanmeren.md.cobol.parser;

import com.lanmeren.md.parser.IdentityNode;

public class Cobol85IdentityNode extends IdentityNode<Cobol85IdentityToken> {
			
	public Cobol85IdentityNode(Cobol85IdentityToken token) {
		super(token);
	}

}
