/*
 * Holds the argument of a return statement as an expression that the full init builds once and
 * oper evaluates for each record. DMRule splits the token's text into tokens, which are handed to
 * a new-syntax TRExpression with no lookup pool. oper returns whatever node that expression
 * produces and ignores the stack.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.List;
import java.util.Map;

public class TRNodeStatementReturn extends TRNode {
	private Token argText;
	private TRExpression exprValue = null;

	public TRNodeStatementReturn() {
		nodeType = TYPE_STAT_RETURN;
	}

	@Override
	public void init(	Token token ){
	}

	@Override
	public void init(	int column, Token token, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> map) throws DMTransformerException {
		argText = token;
		this.column = column;
		this.mapVariable = map;

		List<Token> args = null;
		try {
			DMRule.setParseBase(token.getLine(), token.getIndex() );
			args = DMRule.parseRuleToTokens(token.getRuletext());
		} catch (Exception e) {
			// A parse failure is printed and then stops the build of this statement.
			e.printStackTrace();
			// An exception that is already a DMTransformerException is rethrown unchanged; any
			// other is wrapped with a message that carries the unparsed text.
			if (e instanceof DMTransformerException) {
				throw (DMTransformerException) e;
			}
			throw new DMTransformerException("return statement cannot be parsed: " + token.getRuletext(), e);
		}
		exprValue = new TRExpression();
		exprValue.setNewSyntax(true);
		exprValue.initWithToken(column, args, columnMetaInput, null, map );
	}
	@Override
	public TRNode oper( java.util.Deque<Object> stack, IDMRecord record) throws DMTransformerException{
		TRNode value = exprValue.doExpress(record);
		return value;
	}

	public String toString(){
		return "statement: return " + argText;
	}

}
