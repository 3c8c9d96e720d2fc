/*
 * Represents a goto whose target label is kept as a Token. The full init lowercases the token's
 * text in place, which changes the caller's token too, and then stores it. oper replaces the label
 * with the top of the stack when the stack is non-empty, so that top must be a Token.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeStatementGoto extends TRNode {
	private Token labelname;
	public TRNodeStatementGoto() {
		nodeType = TYPE_STAT_GOTO;
	}

	@Override
	public void init(Token token) {
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException {
		token.setRultetext(token.getRuletext().toLowerCase() );
		this.column = column;
		this.labelname = token;
		this.mapVariable = map;
	}

	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		if( !stack.isEmpty() )
			labelname = (Token)stack.pop();
		return this;
	}

	public Token getLabelname() {
		return labelname;
	}

	public String toString(){
		return "Goto";
	}

}
