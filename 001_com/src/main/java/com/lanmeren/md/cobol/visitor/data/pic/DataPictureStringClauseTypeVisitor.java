/*
 * Builds the text of one type part of a picture string. visitDefinition descends only into
 * integer-constant, COBOL-word and picture-punctuation definitions. visitIdentity appends string
 * literals, the text of level numbers and integer literals, and, for punctuation tokens, the
 * token's own name characters. The accumulated text is joined with the other parts by
 * DataPictureStringClauseVisitor and scanned character by character by DataPictureClauseVisitor.
 */
package com.lanmeren.md.cobol.visitor.data.pic;

import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85DefinitionToken;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityToken;
import com.lanmeren.md.cobol.parser.IntegerNode;
import com.lanmeren.md.cobol.parser.LongNode;
import com.lanmeren.md.cobol.parser.StringNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

/**
 * Collects the type characters of one picture string type node.
 */
public class DataPictureStringClauseTypeVisitor extends Cobol85Visitor {
	private Cobol85IdentityToken typeToken;
	private Cobol85DefinitionToken definitionToken;
	private String typeString = "";

	/**
	 * Identity Visitor
	 */
	protected void visitIdentity(Cobol85IdentityNode node) {
		// Assigned before the switch, so the last identity token visited is kept even when it adds
		// no text.
		typeToken = node.getToken();
		switch (typeToken) {
		case LITERAL_STRING:
			if (node instanceof StringNode) {
				StringNode stringNode = StringNode.class.cast(node);
				typeString += stringNode.getValue();
			}
			break;

		/***
		 * Number
		 **/
		case LEVEL_NUMBER:
		case LEVEL_77:
		case LEVEL_88:
		case LEVEL_66:
		case LEVEL_78:
			if (node instanceof IntegerNode) {
				IntegerNode intNode = IntegerNode.class.cast(node);
				// Appends the number's text form rather than its value, so the characters can be
				// scanned as picture symbols.
				typeString += intNode.getValueString();
			}
			break;

		case LITERAL_INTEGER:
			if (node instanceof LongNode) {
				LongNode longNode = LongNode.class.cast(node);
				typeString += longNode.getValueString();
			}
			break;
		
		
		case PUNCT_DOLLARCHAR:
	    case PUNCT_SLASH:
	    case PUNCT_COMMA:       
	    case PUNCT_COLON:
	    case PUNCT_PLUS:
	    case PUNCT_MINUS:
	    case PUNCT_PERIOD:
	    	// Punctuation has no value node, so its text comes from the characters of the token's
	    	// name.
	    	typeString += String.valueOf(typeToken.getNameCharArray());
	    	break;
	    	
		default:
			break;
		}
	}

	/**
	 * Definition Visitor
	 * 
	 * @param node
	 */
	protected void visitDefinition(Cobol85DefinitionNode node) {
		// Overwritten on each definition visited, including those entered through the descent
		// below.
		definitionToken = node.getToken();
		switch (definitionToken) {
		// Descend into the child nodes
		case DEFINE_INTEGER_CONSTANT:
		case DEFINE_COBOL_WORD:
		case DEFINE_DATA_PICTURE_CLAUSE_PUNCTUATION:
			visit(node.getNodes());
			break;
		default:
			break;
		}
	}

	
	/**
	 * @return typeString
	 */
	String getTypeString() {
		return typeString;
	}
	
	Cobol85IdentityToken getTypeToken() {
		return typeToken;
	}
	
	/**
	 * @return definitionToken
	 */
	Cobol85DefinitionToken getDefinitionToken() {
		return definitionToken;
	}
}
