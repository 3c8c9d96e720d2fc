/*
 * Parses a declaration statement of one or more comma-separated names, each optionally followed by
 * an assignment operator and a value, and at run time stores each evaluated value under its name
 * in the shared variable map. parseStatement fills two index-aligned lists, names and value
 * expressions, and registers the names in the caller's scope map when one is given. parseValue
 * turns the tokens of one value into a block-code, parenthesised or plain expression. doExpress,
 * isAggregation and setSecondPhase then walk both lists in step, so entry n of the value list
 * belongs to entry n of the name list.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.util.Messages;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRExpressionStatVar extends TRExpression {

	/**
	 * Names in source order; each name added in parseStatement is followed by exactly one value
	 * append or an exception before the next name, which keeps index n of both lists paired.
	 */
	private List<Token> listOfVariableName = new ArrayList<Token>();
	private List<TRExpression> listOfVariableValue = new ArrayList<TRExpression>();

	/**
	 * Marks the expression as a VAR block in the newer syntax; names and values come only from
	 * parseStatement.
	 */
	public TRExpressionStatVar() {
		setType(ExpressionType.VAR);
		bIsBlock = true;
		setNewSyntax(true);
	}

	/**
	 * Only stores context: args is ignored and arguments starts empty, since parseStatement
	 * refills it from the statement token onward.
	 */
	@Override
	public void initWithToken(int column, List<Token> args,
			List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = column;
		this.arguments = new ArrayList<Token>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
	}

	/**
	 * Returns the offset from startPos of the last token consumed. A name followed directly by ';'
	 * or ',' may leave out its value.
	 */
	@Override
	public int parseStatement(List<Token> tokenList, int startPos,
			Token statement, Map<Token, Integer> mapVarScope)
			throws DMTransformerException {
		// Offset from startPos; offset 0 is not read here, as each pass increments first and
		// examines startPos + 1 onward.
		int pos = 0;
		arguments.add(statement);
		// Trace for 'var i := 9 ;' with var at startPos 0: offset 1 is i, 2 is the operator, the
		// value starts at 3 and the terminator is at 4, so pos is set to 3; the next pass reads
		// ';' at 4, breaks, and 4 is returned.
		while (startPos + pos < tokenList.size()) {
			pos++;
			Token token = tokenList.get(startPos + pos);
			arguments.add(token);
			int tokentype = TRNode.getNodeTypeNew(token, this.columnMetaInput);
			if (tokentype == TRNode.TYPE_STAT_TERMINATE) { // ;
				break;
			}
			// Reached only when a comma stands where a name is expected, because the value
			// branches leave pos on their own comma and the pos++ above steps past it.
			if (tokentype == TRNode.TYPE_OP_DELIMITER) { // ,
				continue;
			}
			if(tokentype != TRNode.TYPE_VARIABLE) {
				String msg = "VAR must be declare an variable first.";
				throw new DMTransformerException(msg, token);
			}
			listOfVariableName.add(token);
			if (listOfVariableName.size() == 0) {
				String msg = "VAR declaration  must be declare an variable.";
				throw new DMTransformerException(msg, token);
			}

			// Every name collected so far is put into the scope map at this expression's
			// deepLevel; re-putting earlier names stores the same level again.
			for (Token varname : listOfVariableName) {
				if (mapVarScope != null)
					mapVarScope.put(varname, deepLevel);
			}
			// The token after a name decides its form: ';' ends the statement, ',' moves to the
			// next name, and an assignment operator starts a value.
			pos++;
			Token nexttoken = tokenList.get(startPos + pos);
			arguments.add(nexttoken);
			tokentype = TRNode.getNodeTypeNew(nexttoken, this.columnMetaInput);
			if (tokentype == TRNode.TYPE_STAT_TERMINATE) { // ;
				// declaration without a value gets an empty expression
				List<Token> valueList = new ArrayList<Token>();
				valueList.add(new Token("", statement.getLine(), statement.getIndex()));
				TRExpression exprValue = parseValue(valueList);
				listOfVariableValue.add(exprValue);
				break;
			}
			if (tokentype == TRNode.TYPE_OP_DELIMITER) { // ,
				// the name gets an empty text, as a bare empty token does not parse
				List<Token> valueList = new ArrayList<Token>();
				valueList.add(new Token("\"\"", statement.getLine(), statement.getIndex()));
				listOfVariableValue.add(parseValue(valueList));
				continue;
			}
			if (tokentype != TRNode.TYPE_OP_ASSIGNEQUAL) { // := || @=
				String msg = "VAR declaration must be follow := or @= keyword.";
				throw new DMTransformerException(msg, nexttoken);
			}
			pos++;
			// Both searches start at the value's first token; a comma found beyond the terminator
			// belongs to a later statement, so it only ends this value when it comes first.
			int terminatorIdx = findTerminator(tokenList, startPos + pos);
			int commaIdx = findCommaSeperator(tokenList, startPos + pos);
			if (commaIdx != -1 && commaIdx < terminatorIdx) {
				List<Token> valueList = new ArrayList<Token>(tokenList.subList(startPos + pos,
						commaIdx));
				if (hasBlockCode(valueList)) {
					valueList = mergeBlockCode(valueList);
				}
				TRExpression exprValue = parseValue(valueList);
				listOfVariableValue.add(exprValue);
				// pos now sits on the comma, so the loop's pos++ lands on the next name.
				pos = commaIdx - startPos;
			} else {
				// The slice includes the terminator; parseValue stops when it reaches it.
				List<Token> valueList = new ArrayList<Token>(tokenList.subList(startPos + pos,
						terminatorIdx + 1));
				if (hasBlockCode(valueList)) {
					valueList = mergeBlockCode(valueList);
				}
				TRExpression exprValue = parseValue(valueList);
				listOfVariableValue.add(exprValue);
				// Leaves pos one before the terminator, so the next pass reads ';' and breaks,
				// returning the terminator's offset.
				pos = terminatorIdx - startPos - 1;
			}
		}
		return pos;
	}

	/**
	 * Builds one value expression from a token slice, scanning until ';' and rejecting statement
	 * keywords (types from IF to GOTO, plus VAR and RETURN). The first '{' yields a block-code
	 * expression over the matching braces, and the first '(' an expression over the matching
	 * parentheses; in both cases tokens after the closing mark are not read. Otherwise the scanned
	 * tokens are wrapped in '(' and ')' as one plain expression, and null is returned when no
	 * token precedes the terminator.
	 */
	private TRExpression parseValue(List<Token> valueList)
			throws DMTransformerException {
		Token token = null;
		List<Token> tokenBuffer = new ArrayList<Token>();
		int vIdx = -1;
		while (vIdx < valueList.size() - 1) {
			vIdx++;
			token = valueList.get(vIdx);
			int tokentype = TRNode.getNodeTypeNew(token, this.columnMetaInput);
			if ((tokentype >= TRNode.TYPE_STAT_IF && tokentype <= TRNode.TYPE_STAT_GOTO)
					|| tokentype == TRNode.TYPE_STAT_VAR
					|| tokentype == TRNode.TYPE_STAT_RETURN) {
				String msg = "Illegal expression followed by var statement: " + token;
				throw new DMTransformerException(msg, token);
			}
			if(tokentype == TRNode.TYPE_STAT_TERMINATE) {
				break;
			}
			// Every scanned token except the terminator is also appended to this statement's
			// arguments.
			this.arguments.add(token);
			if (tokentype == TRNode.TYPE_STAT_BLOCKBEGIN) {
				Map<Token, Integer> innerScope = new HashMap<Token, Integer>();
				// The block gets its own copy of the scope, one level deeper and with no lookup
				// pool, so names declared inside it do not enter this statement's scope map.
				copyVariableScope(mapOfVariableScope, innerScope);
				int endIdx = findMatchingBlockend(valueList, vIdx);
				List<Token> blockArgs = valueList.subList(vIdx, endIdx + 1);
				TRExpressionBlockCode exprValue = new TRExpressionBlockCode();
				exprValue.setLocalVariable(true);
				exprValue.setAllowGoto(false);
				exprValue.setVariableScope(innerScope);
				exprValue.deepLevel = this.deepLevel + 1;
				exprValue.initWithToken(column, blockArgs
						, this.columnMetaInput, null, this.mapVariable);
				return exprValue;
			} else if (token.equals("(")) {
				int endIdx = findMatchingParentheses(valueList, vIdx);
				List<Token> exprArgs = valueList.subList(vIdx, endIdx + 1);
				TRExpression exprValue = new TRExpression();
				exprValue.setAllowGoto(false);
				exprValue.setNewSyntax(true);
				exprValue.setVariableScope(mapOfVariableScope);
				exprValue.initWithToken(column, exprArgs
						, this.columnMetaInput, this.lookupPool
						, this.mapVariable);
				return exprValue;
			} else {
				tokenBuffer.add(token);
			}
		}
		if (tokenBuffer.size() > 0) {
			tokenBuffer.add(0, new Token("("));
			tokenBuffer.add(new Token(")"));
			TRExpression exprValue = new TRExpression();
			exprValue.setNewSyntax(true);
			exprValue.setVariableScope(mapOfVariableScope);
			exprValue.initWithToken(column, tokenBuffer
					, this.columnMetaInput, this.lookupPool
					, this.mapVariable);
			return exprValue;
		}
		return null;
	}

	/**
	 * Lists the declared names, lower-cased, without building any expression: each value is
	 * skipped by jumping to just before the first comma or terminator after the operator. For 'var
	 * a := 1, b;' ending the list, with var at startPos, it returns a and b. Throws when the list
	 * ends right after a name or an operator, or when a name is followed by anything else.
	 */
	public List<String> getVariablenameList(List<Token> tokenList,
			int startPos, String statement) throws DMTransformerException {
		// var declares one or more variables, each may have a default value:
		// var j, i := 9, k := 5;
		List<String> listOfVName = new ArrayList<String>();
		int pos = 0;
		while (true) {
			pos++;
			if (startPos + pos >= tokenList.size()) {
				break;
			}
			Token token = tokenList.get(startPos + pos);
			int tokentype = TRNode.getNodeTypeNew(token, this.columnMetaInput);
			if (tokentype == TRNode.TYPE_STAT_TERMINATE) {
				break;
			}
			if (tokentype == TRNode.TYPE_OP_DELIMITER) {
				continue;
			} 
			if (tokentype == TRNode.TYPE_VARIABLE) {
				listOfVName.add(token.getRuletext().toLowerCase());
				if (startPos + pos + 1 >= tokenList.size()) {
					String msg = "incorrect ending of var statement.";
					throw new DMTransformerException(msg, token);
				}
				Token nextToken = tokenList.get(startPos + pos + 1);
				if (TRNode.getNodeTypeNew(nextToken, columnMetaInput) == TRNode.TYPE_OP_ASSIGNEQUAL) {
					if(startPos + pos + 2 >= tokenList.size()) {
						String msg = "no right value after := in var syntax.";
						throw new DMTransformerException(msg, nextToken);
					}
					int indexofDELIMITER = findCommaSeperator(tokenList, startPos + pos + 2);
					int indexofDELIMINATE = findTerminator(tokenList, startPos + pos + 2);
					int compare_INDEX = (indexofDELIMITER != -1 && indexofDELIMITER< indexofDELIMINATE) ? indexofDELIMITER 
							: indexofDELIMINATE;
					// A result of -1 leaves pos on the name, so the next pass meets the operator,
					// which is not a name, and throws.
					pos = compare_INDEX == -1 ? pos : compare_INDEX - startPos - 1;
				} else if (TRNode.getNodeTypeNew(nextToken, columnMetaInput) == TRNode.TYPE_STAT_TERMINATE
						|| TRNode.getNodeTypeNew(nextToken, columnMetaInput) == TRNode.TYPE_OP_DELIMITER) {
					// Steps onto that ';' or ','; the next pass begins with the token after it.
					pos++;
				} else {
					String msg = "incorrect token '" + nextToken
							+ "' in var syntax.";
					throw new DMTransformerException(msg, nextToken);
				}
			} else {
				String msg = "var must be declare an variable.";
				throw new DMTransformerException(msg, token);
			}
		}
		return listOfVName;
	}

	/**
	 * For each name in order, evaluates its value against the record, builds a fresh variable node
	 * and stores it in mapVariable under the name's rule text, replacing any earlier entry.
	 * Returns the last node built, or null when there are no names.
	 */
	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		new ArrayDeque<>(this.stackCopy);
		TRNodeVariable valueObject = null;
		int n = 0;
		for (Token tokenname : listOfVariableName) {
			valueObject = new TRNodeVariable(bKeepNull);
			TRExpression exprValue = listOfVariableValue.get(n);
			TRNode value = exprValue.doExpress(record);
			String name = tokenname.getRuletext();
			valueObject.init(column, tokenname, columnMetaInput, lookupPool, mapVariable);
			// Rejects a name that already maps to a variable of column -1, which the message calls
			// a prerule declaration; the check applies only when this statement itself has a
			// column other than -1.
			if(this.column != -1 && mapVariable.get(name) != null && mapVariable.get(name).column == -1) {
				String msg = Messages.getString("Error.Transform.ExpressionRuntime"
						, name
						, Integer.valueOf(column + 1)
						, "cannot redeclare same variable name which has declared in prerule!");
				throw new DMTransformerException(msg);				
			}
			mapVariable.put(name, valueObject);
			valueObject.setValue(value);
			n++;
		}
		return valueObject;
	}

	@Override
	public boolean isAggregation() {
		int n = 0;
		for (Token tokenname : listOfVariableName) {
			TRExpression exprValue = listOfVariableValue.get(n++);
			if (exprValue.isAggregation())
				return true;
		}
		return false;
	}

	@Override
	public void setSecondPhase(boolean secondPhase) {
		int n = 0;
		for (Token tokenname : listOfVariableName) {
			TRExpression exprValue = listOfVariableValue.get(n++);
			exprValue.setSecondPhase(secondPhase);
		}
	}
}
