/*
 * Marks a jump target whose name getLabelname exposes, and oper returns the node unchanged. The
 * full init lowercases the token's text in place, the same lowercasing done for goto targets,
 * while the one-argument init keeps the token as given. Without either init the name is a Token
 * with empty text.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeStatementLabel extends TRNode {
	private Token labelname = new Token("");

	public TRNodeStatementLabel() {
		nodeType = TYPE_OP_LABEL;
	}

	@Override
	public void init(Token token) {
		labelname = token;
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map)throws DMTransformerException {
		token.setRultetext(token.getRuletext().toLowerCase() );
		this.column = column;
		this.labelname = token;
		this.mapVariable = map;
	}

	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		return this;
	}

	public Token getLabelname() {
		return labelname;
	}

	public String toString(){
		return "Label";
	}

}
