/*
 * The COBOL 85 form of the generic DefinitionNode, which binds the self type and token type to
 * their COBOL 85 classes. accept hands this node to the visitor.
 */
package com.lanmeren.md.cobol.parser;

import com.lanmeren.md.parser.DefinitionNode;
import com.lanmeren.md.parser.Token;
import com.lanmeren.md.parser.TokenNode;
import com.lanmeren.md.parser.Visitor;

public class Cobol85DefinitionNode extends DefinitionNode<Cobol85DefinitionNode, Cobol85DefinitionToken> {

	public Cobol85DefinitionNode(Cobol85DefinitionToken token, TokenNode<? extends Token>[] nodes) {
		super(token, nodes);
	}

	@Override
	public void accept(Visitor visitor) {
		
		// The overload is chosen by the static type Cobol85DefinitionNode, so subclasses such as
		// AnyName reach that same overload unless they override accept.
		visitor.visit(this);
	}
}
