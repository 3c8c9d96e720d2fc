package com.lanmeren.md.cobol.visitor.data.pic;

import com.lanmeren.md.cobol.parser.Cobol85DefinitionNode;
import com.lanmeren.md.cobol.parser.Cobol85IdentityToken;
import com.lanmeren.md.cobol.visitor.Cobol85Visitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the type parts and the cardinality of one picture string.
 */
public class DataPictureStringClauseVisitor extends Cobol85Visitor {
	/**
	 * Type parts in source order; their strings are concatenated in this order.
	 */
	private List<DataPictureStringClauseTypeVisitor> typeVisitors = new ArrayList<DataPictureStringClauseTypeVisitor>();
	/**
	 * Null when the string has no cardinality. A later cardinality node replaces an earlier one.
	 */
	private DataPictureStringClauseCardinalityVisitor cardinalityVisitor;

	/**
	 * Definition Visitor
	 * 
	 * @param node
	 */
	protected void visitDefinition(Cobol85DefinitionNode node) {
		switch (node.getToken()) {
		case DEFINE_DATA_PICTURE_CLAUSE_STRING_TYPE:
			DataPictureStringClauseTypeVisitor typeVisitor = new DataPictureStringClauseTypeVisitor();
			node.accept(typeVisitor);
			typeVisitors.add(typeVisitor);
			break;
		case DEFINE_DATA_PICTURE_CLAUSE_STRING_CARDINALITY:
			cardinalityVisitor = new DataPictureStringClauseCardinalityVisitor();
			node.accept(cardinalityVisitor);
			break;
		default:
			break;
		}
	}
	
	/**
	 * @return concatenated type strings
	 */
	String getPhysicalDataType() {
		String physicalDataType = "";
		for (DataPictureStringClauseTypeVisitor visitor : typeVisitors) {
			physicalDataType += visitor.getTypeString();
		}
		return physicalDataType;
	}
	
	/**
	 * @return concatenated type strings followed by the cardinality, if any
	 */
	String getPhysicalDataTypeWithCardinality() {
		// Parts S and 9 with cardinality 5 give S9(5). The parent relies on the parenthesis to
		// stop type detection.
		String physicalDataType = "";
		for (DataPictureStringClauseTypeVisitor visitor : typeVisitors) {
			physicalDataType += visitor.getTypeString();
		}
		if (null != cardinalityVisitor) {
			physicalDataType += cardinalityVisitor.getCardinalityString();
		}
		return physicalDataType;
	}

	/**
	 * @return type token of each type part
	 */
	Cobol85IdentityToken[] getTypeTokens() {
		// One token per part: the last identity token that part saw, or null if it saw none.
		Cobol85IdentityToken[] tokens = new Cobol85IdentityToken[typeVisitors.size()];
		for (int i = 0; i < typeVisitors.size(); i++) {
			tokens[i] = typeVisitors.get(i).getTypeToken();
		}
		return tokens;
	}

	/**
	 * @return type string of each type part
	 */
	String[] getTypeStringArray() {
		String[] tokens = new String[typeVisitors.size()];
		for (int i = 0; i < typeVisitors.size(); i++) {
			tokens[i] = typeVisitors.get(i).getTypeString();
		}
		return tokens;
	}

	/**
	 * @return cardinality, or -1 if there is none
	 */
	long getCardinality() {
		// -1 when absent, which makes the parent count size character by character.
		if (null != cardinalityVisitor) {
			return cardinalityVisitor.getCardinality();
		}
		return -1;
	}
}
