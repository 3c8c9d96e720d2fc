/*
 * Builds a statement that evaluates a variable reference. newVariable normalizes the name, and
 * init then parses it into a new-syntax TRExpression. oper evaluates that expression against the
 * record and returns the resulting node.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeStatementVar extends TRNode {
	private TRExpression exprValue = null;

	public TRNodeStatementVar() {
		nodeType = TYPE_STAT_VAR;
	}

	public static TRNodeStatementVar newVariable( Token vartokean, int col, Map<String,TRNodeObject> mapVariable ) throws Exception{
		String varName = vartokean.getRuletext().trim();

		// remove leading and ending quote
		int startIndex = 0, endIndex = varName.length();
		if (varName.length()>2){
			if ( varName.charAt(0) == '\'' )
				startIndex = 1;
			if ( varName.charAt(varName.length()-1) == '\'' )
				endIndex = varName.length()-1;
		}
		varName = varName.substring(startIndex, endIndex );

		if( !varName.startsWith("@") )
			varName = '@' + varName;

		Token token = new Token(varName, vartokean.getLine(), vartokean.getIndex() );

		TRNodeStatementVar var = new TRNodeStatementVar();
		var.init( col, token, null, null, mapVariable);

		return var;
	}

	@Override
	public void init(	Token token ){
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException {
		this.column = column;
		this.mapVariable = map;

		List<Token> args = null;
		try {
			DMRule.setParseBase(token.getLine(), token.getIndex() );
			args = DMRule.parseRuleToTokens(token.getRuletext());
		} catch (Exception e) {
			// Every parse failure, including one that is already a DMTransformerException, is
			// wrapped in a new DMTransformerException.
			throw new DMTransformerException(e);
		}
		exprValue = new TRExpression();
		exprValue.setNewSyntax(true);
		exprValue.initWithToken(column, args, columnMetaInput, null, map );
	}
	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		TRNode value = null;
		value = exprValue.doExpress(record);
		return value;
	}

	public String toString(){
		return "statement: var";
	}
}
