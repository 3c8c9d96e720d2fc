/*
 * Parses a label statement made of the label keyword, a label name and a terminator, and keeps a
 * TRNodeStatementLabel built from that name. parseStatement must run before doExpress or
 * getLabelname, because node is only set there. doExpress then returns that same node for every
 * record without evaluating anything.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRExpressionStatLabel extends TRExpression {
	private TRNode node = null;

	public TRExpressionStatLabel() {
		setType(ExpressionType.LABEL);
		bIsBlock = true;
		setNewSyntax(true);
	}

	@Override
	public void initWithToken(int column, List<Token> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		// args is ignored; the label name is read from the token list in parseStatement instead.
		this.column = column;
		this.arguments = new ArrayList<Token>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
	}

	@Override
	public int parseStatement(List<Token> tokenList, int startPos, Token statement, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		// Returns 2, the offset from startPos of the terminator. startPos + 1 must be the label
		// name and startPos + 2 the terminator; otherwise parsing stops with an exception.
		this.arguments.add(statement);

		int pos = 0;
		pos = 1;
		Token token = tokenList.get(startPos + pos);
		int tokentype = TRNode.getNodeTypeNew(token, columnMetaInput);
		Token labelname = null;
		if (tokentype == TRNode.TYPE_OP_LABEL) {
			labelname = token;
			this.arguments.add(token);
		} else {
			String msg = "Incorrect syntax : LABEL statement must follow a label name.";
			throw new DMTransformerException(msg, token);
		}

		pos++;
		token = tokenList.get(startPos + pos);
		tokentype = TRNode.getNodeTypeNew(token, columnMetaInput);
		if (tokentype != TRNode.TYPE_STAT_TERMINATE) {
			String msg = "Incorrect syntax : LABEL statment must end with ; terminator.\n" + dumpTokens(tokenList, startPos, startPos + pos);
			throw new DMTransformerRuleException(msg, token);
		}

		node = new TRNodeStatementLabel();
		node.init(column, labelname, this.columnMetaInput, this.lookupPool, this.mapVariable);

		return pos;
	}

	public Token getLabelname() {
		// Casts the node built by parseStatement, so this is valid only after a successful parse.
		return ((TRNodeStatementLabel) node).getLabelname();
	}

	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		return node;
	}
}
