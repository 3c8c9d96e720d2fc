/*
 * Parses a return statement and evaluates its optional value expression for each record. Two forms
 * are accepted. In the first, the value sits inside the return token's own parentheses, is
 * re-tokenized with DMRule, and must be followed at once by the terminator. In the second, the
 * value is the tokens between the return token and the terminator. A return with nothing before
 * the terminator leaves exprReturn null, so doExpress yields null and isAggregation reports false.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionStatReturn extends TRExpression {
	private TRExpression exprReturn = null;

	public TRExpressionStatReturn() {
		setType(ExpressionType.RETURN);
		bIsBlock = true;
		setNewSyntax(true);
	}

	@Override
	public void initWithToken(int column, List<Token> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.column = column;
		this.arguments = new ArrayList<Token>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
	}

	@Override
	public int parseStatement(List<Token> tokenList, int startPos, Token statement, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		// Returns the offset from startPos of the terminator: 1 in the parenthesized form,
		// terminatorIdx - startPos otherwise. For example, return a + b ; with startPos 10 and the
		// terminator at 14 returns 4.
		this.arguments.add(statement);

		List<Token> tokenBuffer = new ArrayList<Token>();
		if (hasParentheses(statement)) {
			Token ruleargs = getInsideParentheses(statement);
			List<Token> args = null;
			try {
				DMRule.setParseBase(ruleargs.getLine(), ruleargs.getIndex());
				args = DMRule.parseRuleToTokens(ruleargs.getRuletext());
			} catch (Exception e) {
				throw new DMTransformerException(e);
			}
			this.exprReturn = new TRExpression();
			this.exprReturn.deepLevel = this.deepLevel;
			this.exprReturn.setNewSyntax(true);
			this.exprReturn.setVariableScope(mapVarScope);
			this.exprReturn.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);

			// In the parenthesized form the very next token must be the terminator, so nothing may
			// follow the closing parenthesis.
			Token token = tokenList.get(startPos + 1);
			int tokentype = TRNode.getNodeTypeNew(token, columnMetaInput);
			if (tokentype != TRNode.TYPE_STAT_TERMINATE) {
				String msg = "Should be follow ; terminator in RETURN statement.";
				throw new DMTransformerException(msg, statement);
			}

			return 1;
		} else {
			int pos = 0;
			pos = 1;

			int terminatorIdx = findTerminator(tokenList, startPos + pos);
			List<Token> returnList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
			// An empty slice means a bare return, and no expression is built.
			if (returnList.size() > 0) {
				if (hasBlockCode(returnList)) {
					returnList = mergeBlockCode(returnList);
				}

				this.arguments.addAll(returnList);
				tokenBuffer.addAll(returnList);
				this.exprReturn = new TRExpression();
				this.exprReturn.deepLevel = this.deepLevel;
				this.exprReturn.setNewSyntax(true);
				this.exprReturn.setVariableScope(mapVarScope);
				this.exprReturn.initWithToken(column, tokenBuffer, columnMetaInput, lookupPool, mapVariable);
			}

			return terminatorIdx - startPos;
		}
	}

	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		if (exprReturn == null) {
			return null;
		}
		TRNode nodeReturn = exprReturn.doExpress(record);
		return nodeReturn;

	}
	
	@Override
	public boolean isAggregation() {
		return exprReturn != null && exprReturn.isAggregation();
	}
	
	@Override
	public void setSecondPhase(boolean b) {
		// Passes the flag on only when there is a value expression.
		if (exprReturn != null) {
			exprReturn.setSecondPhase(b);
		}
	}
}
