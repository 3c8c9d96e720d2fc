/*
 * A definition node for a name. getName casts the first child node to StringNode and returns that
 * node's value.
 */
package com.lanmeren.md.cobol.parser;

import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenNode;

public class AnyName extends Cobol85DefinitionNode {

	public AnyName(Cobol85DefinitionToken token, TokenNode<? extends Token>[] nodes) {
		super(token, nodes);
	}
	
	public String getName() {
		// Assumes the node has at least one child and that the first child is a StringNode.
		return cast(StringNode.class, nodes[0]).getValue();
	}
	
}
