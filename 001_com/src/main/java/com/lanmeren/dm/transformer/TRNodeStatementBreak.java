/*
 * Represents a break statement in a rule. oper hands back this same node, so evaluation sees a
 * node of type TYPE_STAT_BREAK. The full init only records the column and the shared variable map,
 * and the token itself is ignored.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeStatementBreak extends TRNode {

	public TRNodeStatementBreak() {
		nodeType = TYPE_STAT_BREAK;
	}

	@Override
	public void init(Token token){
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException {
		this.column = column;
		this.mapVariable = map;
	}

	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		return this;
	}

	public String toString(){
		return "statement: break";
	}
}
