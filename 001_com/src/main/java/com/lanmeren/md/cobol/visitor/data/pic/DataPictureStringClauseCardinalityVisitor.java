/*
 * Reads the repeat count of one picture string. visitDefinition descends into integer-constant
 * definitions. visitIdentity then takes the number from an IntegerNode under a level-number token,
 * or from a LongNode under a literal-integer token, and keeps both its value and its text.
 */
package com.lanmeren.md.cobol.visitor.data.pic;

import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityNode;
import com.lanmeren.md.cobol.parser.IntegerNode;
import com.lanmeren.md.cobol.parser.LongNode;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

public class DataPictureStringClauseCardinalityVisitor extends Cobol85Visitor {

	private boolean available = false;
	/**
	 * -1 means no count was read; DataPictureStringClauseVisitor also reports -1 when this visitor
	 * is absent, and parseSize treats a negative value as no cardinality.
	 */
	private long cardinality = -1;
	private String cardinalityString;

	@Override
	protected void visitIdentity(Cobol85IdentityNode node) {
		switch (node.getToken()) {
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
				// Each matching node overwrites the previous one, so the last integer visited
				// wins.
				this.cardinality = intNode.getValue().intValue();
				this.cardinalityString = intNode.getValueString();
				available = true;
			}
			break;
		case LITERAL_INTEGER:
			if (node instanceof LongNode) {
				LongNode longNode = LongNode.class.cast(node);
				this.cardinality = longNode.getValue();
				this.cardinalityString = longNode.getValueString();
				available = true;
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void visitDefinition(Cobol85DefinitionNode node) {
		switch (node.getToken()) {
		case DEFINE_INTEGER_CONSTANT:
			visit(node.getNodes());
			break;
		default:
			break;
		}
	}

	/**
	 * Public API to get variable available or not
	 * 
	 * @return available
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Public API to get cardinality
	 * 
	 * @return cardinality
	 */
	public long getCardinality() {
		return cardinality;
	}

	/**
	 * Public API to get cardinalityString
	 * 
	 * @return String of cardinality
	 */
	public String getCardinalityString() {
		// Wraps the number's text in parentheses; if no integer was read, the field is null and
		// the concatenation gives "(null)".
		return '(' + cardinalityString + ')';
	}

}
