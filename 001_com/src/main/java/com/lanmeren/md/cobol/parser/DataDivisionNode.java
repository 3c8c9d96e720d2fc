/*
 * Definition node that the parser builds reflectively through this (token, nodes) constructor; it
 * adds nothing to its parent.
 */
package com.lanmeren.md.cobol.parser;

import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenNode;

public class DataDivisionNode extends Cobol85DefinitionNode {
	public DataDivisionNode(Cobol85DefinitionToken token, TokenNode<? extends Token>[] nodes) {
		super(token, nodes);
	}
}
