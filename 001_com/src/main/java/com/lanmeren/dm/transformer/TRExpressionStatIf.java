/*
 * Compiles an if / elseif / else chain from the token stream into child TRExpression objects and
 * evaluates it for each record. parseStatement calls three helpers in source order:
 * parseIfSection, parseElseIfSection and parseElseSection. Each helper returns the offset of the
 * last token it consumed, so the next helper starts right after it, and the summed offset goes
 * back to the caller. Each branch pairs a condition, built from the text inside a token's
 * parentheses, with a body built either from a braced block or from the tokens up to the
 * terminator. At run time doExpress tests the conditions in order and runs only the first branch
 * whose condition is true. The other overrides walk the same children to pass down runtime
 * variables, label checks, aggregation detection and the second-phase flag.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TRExpressionStatIf extends TRExpression {
	protected TRExpression exprCondition = null;
	protected TRExpression exprIf = null;
	protected TRExpression exprElse = null;
	/**
	 * These two lists are parallel: the condition at index i guards the body at index i of
	 * listOfExprElseIf. parseElseIfSection appends to both in source order.
	 */
	protected List<TRExpression> listOfElseIfCondition = new ArrayList<TRExpression>();
	protected List<TRExpression> listOfExprElseIf = new ArrayList<TRExpression>();
	/**
	 * Counts the elseif branches seen. After a successful parse it equals the size of both lists,
	 * and doExpress, checkLabelDuplicate and checkIllegalLabel loop up to this count rather than
	 * up to a list size.
	 */
	protected int elseifCount = 0;
	public boolean bGoto = false;
	public Token tolabel;

	/**
	 * Marks the statement as a block and permits goto and label statements inside it.
	 */
	public TRExpressionStatIf() {
		setType(ExpressionType.IF);
		bIsBlock = true;
		bAllowGoto = true;
		bAllowLabel = true;
	}

	@Override
	public void initWithToken(int column, List<Token> args, List<DMMetaColumn> columnMetaInput, Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		// Stores only the shared context. args is ignored and arguments is reset to an empty list;
		// the branches are parsed later from the full token list in parseStatement.
		this.column = column;
		arguments = new ArrayList<Token>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariable;
	}

	@Override
	public int parseStatement(List<Token> tokenList, int startPos, Token statement, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		// startPos is the index of the if token, and that token's text carries the parenthesized
		// condition. Each helper returns an offset relative to the index it was given, pointing at
		// the last token it consumed, so pos always marks the last consumed token.
		arguments.add(statement);
		int pos = 0;
		int offset = 0;
		offset = parseIfSection(tokenList, startPos, statement, mapVarScope);
		pos += offset;
		
	    offset = parseElseIfSection(tokenList, startPos + pos, mapVarScope);
		pos += offset;

		// Peeks one token past the end; if it is not else, steps back so the returned offset still
		// points at the statement's last token. Trace for [if(c)] [{] [x] [}] [else] [y] [;] at
		// startPos 0: the if section gives 3, there is no elseif so 0, the peek gives 4, and the
		// else section adds 2. The result is 6, the index of the terminator.
		pos++;
		Token token = tokenList.get(startPos + pos);
		int tokentype = TRNode.getNodeTypeNew(token, columnMetaInput);
		if (tokentype == TRNode.TYPE_STAT_ELSE) {
			offset = parseElseSection(tokenList, startPos + pos, mapVarScope);
			pos += offset;
		} else {
			pos--;
		}
		return pos;
	}

	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		boolean bCondition = false;
		// A condition counts as true in these cases: a true TRNodeBoolean; a TRNodeString equal to
		// "true" in any case ("TRUE" yes, "yes" no); a TRNodeNumberLong above zero (5 yes, 0 and
		// -3 no); or a TRNodeObject wrapping Boolean true. Any other node type, or a TRNodeObject
		// holding a non-Boolean, throws.
		TRNode nodeCondition = exprCondition.doExpress(record);
		if (nodeCondition instanceof TRNodeBoolean) {
			bCondition = ((TRNodeBoolean) nodeCondition).getBoolean();
		} else if (nodeCondition instanceof TRNodeString) {
			String s = nodeCondition.getValue().toString();
			if ("true".equalsIgnoreCase(s))
				bCondition = true;
		} else if (nodeCondition instanceof TRNodeNumberLong) {
			Long l = (Long) nodeCondition.getValue();
			if (l > 0L)
				bCondition = true;
		} else if (nodeCondition instanceof TRNodeObject) {
			if (nodeCondition.getValue() instanceof Boolean) {
				String s = nodeCondition.getValue().toString();
				if ("true".equalsIgnoreCase(s))
					bCondition = true;
			} else {
				throw new DMTransformerException("if condition return value is not boolean");
			}
		} else {
			throw new DMTransformerException("if condition return value is not boolean");
		}

		// Created on the first run so that the chosen branch's pre-node can be copied into it
		// below.
		if (blockCode == null) {
			blockCode = new TRExpressionBlockCode();
		}

		if (bCondition) {
			TRNode nodeIfResult = exprIf.doExpress(record);
			// Hands the branch's pre-node up to this statement's own blockCode, so anything
			// reading the if statement's blockCode sees it. The copy happens only when the branch
			// produced a pre-node.
			if (this.exprIf.blockCode != null && this.exprIf.blockCode.getPreNode() != null) {
				blockCode.setPreNode(this.exprIf.blockCode.getPreNode());
			}
			return nodeIfResult;
		} else {
			// Elseif conditions are tried in source order and the first true one wins; later
			// conditions are not evaluated. The flag needs no reset between rounds, because a true
			// value returns at once.
			boolean trueElseIf = false;
			if (elseifCount > 0) {
				for (int cnt = 0; cnt < elseifCount; cnt++) {
					TRExpression condElseIf = this.listOfElseIfCondition.get(cnt);
					TRExpression exprElseIf = this.listOfExprElseIf.get(cnt);
					TRNode nodeElseIf = condElseIf.doExpress(record);
					if (nodeElseIf instanceof TRNodeBoolean) {
						trueElseIf = ((TRNodeBoolean) nodeElseIf).getBoolean();
					} else if (nodeElseIf instanceof TRNodeString) {
						String s = nodeElseIf.getValue().toString();
						if ("true".equalsIgnoreCase(s))
							trueElseIf = true;
					} else if (nodeElseIf instanceof TRNodeNumberLong) {
						Long l = (Long) nodeElseIf.getValue();
						if (l > 0L)
							trueElseIf = true;
					} else if (nodeElseIf instanceof TRNodeObject) {
						if (nodeElseIf.getValue() instanceof Boolean) {
							String s = nodeElseIf.getValue().toString();
							if ("true".equalsIgnoreCase(s))
								trueElseIf = true;
						} else {
							throw new DMTransformerException("else if condition return value is not boolean");
						}
					} else {
						throw new DMTransformerException("else if condition return value is not boolean");
					}
					if (trueElseIf) {
						TRNode nodeElseIfResult = exprElseIf.doExpress(record);
						if (exprElseIf.blockCode != null && exprElseIf.blockCode.getPreNode() != null) {
							blockCode.setPreNode(exprElseIf.blockCode.getPreNode());
						}

						return nodeElseIfResult;
					}
				}
			}

			if (exprElse != null) {
				TRNode nodeElseResult = exprElse.doExpress(record);
				if (exprElse.blockCode != null && exprElse.blockCode.getPreNode() != null) {
					blockCode.setPreNode(exprElse.blockCode.getPreNode());
				}
				return nodeElseResult;
			} else {
				// No condition matched and there is no else, so the statement yields null.
				return null;
			}
		}
	}

	/**
	 * pos starts at 1, the token right after the if token, which must open the body. Returns the
	 * offset from startPos of the body's last token: the closing brace of a block, or the
	 * terminator of a single statement.
	 */
	private int parseIfSection(List<Token> tokenList, int startPos, Token statement, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		List<Token> tokenBufferIf = new ArrayList<Token>();
		int pos = 0;
		pos = 1;

		// The condition lives inside the if token's own parentheses. Its text is re-tokenized with
		// DMRule after the parse base is set to the token's line and index, and any parse failure
		// is rethrown as DMTransformerException.
		if (hasParentheses(statement)) {
			statement = getInsideParentheses(statement);
			List<Token> args = null;
			try {
				DMRule.setParseBase(statement.getLine(), statement.getIndex());
				args = DMRule.parseRuleToTokens(statement.getRuletext());
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e);
			}
			this.exprCondition = new TRExpression();
			this.exprCondition.setNewSyntax(true);
			exprCondition.setVariableScope(mapVarScope);
			this.exprCondition.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);

			boolean block = false;
			Token nextToken1 = tokenList.get(startPos + pos);
			int tokentype = TRNode.getNodeTypeNew(nextToken1, columnMetaInput);
			// For a braced body, the tokens from the opening brace through its matching closing
			// brace, both included, form exprIf. That body sits one nesting level deeper, gets its
			// own scope map and may hold goto and label statements.
			if (tokentype == TRNode.TYPE_STAT_BLOCKBEGIN) {
				block = true;
				int blockendIdx = findMatchingBlockend(tokenList, startPos + pos);
				tokenBufferIf = new ArrayList<Token>(tokenList.subList(startPos + pos, blockendIdx + 1));
				this.arguments.addAll(tokenBufferIf);

				// innerScope starts as a copy of the enclosing scope. Entries recorded while
				// parsing the block therefore go into it and not into mapVarScope.
				Map<Token,Integer> innerScope = new HashMap<Token,Integer>();
				copyVariableScope(mapVarScope, innerScope);

				this.exprIf = new TRExpression();
				this.exprIf.setLocalVariable(true);
				this.exprIf.setAllowGoto(true);
				this.exprIf.setAllowLabel(true);
				this.exprIf.setBlockCode(block);
				this.exprIf.deepLevel = this.deepLevel + 1;
				this.exprIf.loopLevel = this.loopLevel; // if, else if,
														// else use the same
														// loopLevel
				this.exprIf.setNewSyntax(true);
				this.exprIf.setVariableScope(innerScope);
				this.exprIf.initWithToken(column, tokenBufferIf, columnMetaInput, lookupPool, mapVariable);
				pos = blockendIdx - startPos;
			} else if (tokentype == TRNode.TYPE_UNKNOWN) {
				String msg = "Unknown node type: '" + nextToken1 + "' in IF statement.\n" + dumpTokens(tokenList, startPos);
				throw new DMTransformerException(msg, nextToken1);
			} else {
				block = false;
				int terminatorIdx = findTerminator(tokenList, startPos + pos);
				List<Token> ifList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
				if (hasBlockCode(ifList)) {
					block = true;
					ifList = mergeBlockCode(ifList);
				}
				this.arguments.addAll(ifList);
				tokenBufferIf.addAll(ifList);
				this.exprIf = new TRExpression();
				this.exprIf.setBlockCode(block);
				this.exprIf.deepLevel = this.deepLevel;
				this.exprIf.loopLevel = this.loopLevel; // if, else if,
														// else use the same
														// loopLevel
				this.exprIf.setNewSyntax(true);
				this.exprIf.setVariableScope(mapVarScope);
				this.exprIf.initWithToken(column, tokenBufferIf, columnMetaInput, lookupPool, mapVariable);
				pos = terminatorIdx - startPos;
			}
		} else {
			String msg = "IF statement must follow (condition).\n" + dumpTokens(tokenList, startPos);
			throw new DMTransformerException(msg, statement);
		}

		return pos;
	}

	/**
	 * startPos is the last token of the if section, so the check peeks at startPos + 1 and returns
	 * 0 when no elseif follows. Otherwise each loop round handles one elseif and leaves pos on
	 * that body's last token. Example at startPos 3 with an elseif at 4 and a block at 5..7: the
	 * first round ends with pos 4, the second round sees a non-elseif at 8 and breaks, and the
	 * method returns 4.
	 */
	private int parseElseIfSection(List<Token> tokenList, int startPos, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		int pos = 0;
		Token token = tokenList.get(startPos + pos + 1);
		int tokentype = TRNode.getNodeTypeNew(token, columnMetaInput);
		if (tokentype != TRNode.TYPE_STAT_ELSEIF) {
			return 0;
		}

		while (true) {
			pos++;
			Token nextTokenElseIf = tokenList.get(startPos + pos);
			if (TRNode.getNodeTypeNew(nextTokenElseIf, columnMetaInput) == TRNode.TYPE_STAT_ELSEIF) {
				// The elseif is counted as soon as it is recognised; its condition and body are
				// then added to the two lists in the same round.
				this.elseifCount++;
			} else {
				break;
			}
			if (hasParentheses(nextTokenElseIf)) {
				nextTokenElseIf = getInsideParentheses(nextTokenElseIf);
				List<Token> args = null;
				try {
					DMRule.setParseBase(nextTokenElseIf.getLine(), nextTokenElseIf.getIndex());
					args = DMRule.parseRuleToTokens(nextTokenElseIf.getRuletext());
				} catch (Exception e) {
					e.printStackTrace();
					throw new DMTransformerException(e);
				}
				TRExpression exprElseIfCondition = new TRExpression();
				exprElseIfCondition.setNewSyntax(true);
				exprElseIfCondition.setVariableScope(mapVarScope);
				exprElseIfCondition.initWithToken(column, args, columnMetaInput, lookupPool, mapVariable);
				this.listOfElseIfCondition.add(exprElseIfCondition);

				List<Token> tokenBufferElseIf = new ArrayList<Token>();

				boolean block = false;
				// The body must start right after the elseif token. As in the if section, it is
				// either a braced block with its own copied scope or a statement up to the
				// terminator.
				pos++;
				Token nextToken1 = tokenList.get(startPos + pos);
				int token1type = TRNode.getNodeTypeNew(nextToken1, columnMetaInput);
				if (token1type != TRNode.TYPE_STAT_BLOCKBEGIN) {
					if (token1type == TRNode.TYPE_UNKNOWN) {
						String msg = "Unknown node type: '" + nextToken1 + "' in ELSEIF statement.\n" + dumpTokens(tokenList, startPos);
						throw new DMTransformerException(msg, nextTokenElseIf);
					} else {
						block = false;
						int terminatorIdx = findTerminator(tokenList, startPos + pos);
						List<Token> elseifList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
						if (hasBlockCode(elseifList)) {
							block = true;
							elseifList = mergeBlockCode(elseifList);
						}
						this.arguments.addAll(elseifList);
						tokenBufferElseIf.addAll(elseifList);
						TRExpression exprElseIf = new TRExpression();
						exprElseIf.setBlockCode(block);
						exprElseIf.deepLevel = this.deepLevel;
						exprElseIf.loopLevel = this.loopLevel; // if, else
																// if, else
																// use the
																// same
																// loopLevel
						exprElseIf.setNewSyntax(true);
						exprElseIf.setVariableScope(mapVarScope);
						exprElseIf.initWithToken(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
						this.listOfExprElseIf.add(exprElseIf);
						pos = terminatorIdx - startPos;
					}
				} else {
					block = true;
					int blockendIdx = findMatchingBlockend(tokenList, startPos + pos);
					tokenBufferElseIf = tokenList.subList(startPos + pos, blockendIdx + 1);
					this.arguments.addAll(tokenBufferElseIf);

					Map<Token,Integer> innerScope = new HashMap<Token,Integer>();
					copyVariableScope(mapVarScope, innerScope);

					TRExpression exprElseIf = new TRExpression();
					exprElseIf.setLocalVariable(true);
					exprElseIf.setAllowGoto(true);
					exprElseIf.setAllowLabel(true);
					exprElseIf.setBlockCode(block);
					exprElseIf.deepLevel = this.deepLevel + 1;
					exprElseIf.loopLevel = this.loopLevel; // if, else if,
															// else use the
															// same loopLevel
					exprElseIf.setNewSyntax(true);
					exprElseIf.setVariableScope(innerScope);
					exprElseIf.initWithToken(column, tokenBufferElseIf, columnMetaInput, lookupPool, mapVariable);
					this.listOfExprElseIf.add(exprElseIf);
					pos = blockendIdx - startPos;
				}
			} else {
				String msg = "ELSEIF statement must follow (condition).\n" + dumpTokens(tokenList, startPos);
				throw new DMTransformerException(msg, nextTokenElseIf);
			}
		}
		// The loop overshot by one token to find the non-elseif that ended it; stepping back
		// leaves pos on the last token of the final elseif body.
		pos--;

		return pos;
	}

	/**
	 * startPos points at the else token itself. That token is recorded in arguments before the
	 * body at startPos + 1 is parsed, and the result is the offset of the body's last token.
	 */
	private int parseElseSection(List<Token> tokenList, int startPos, Map<Token,Integer> mapVarScope) throws DMTransformerException {
		List<Token> tokenBufferElse = new ArrayList<Token>();
		int pos = 0;

		Token nextToken3 = tokenList.get(startPos + pos);
		this.arguments.add(nextToken3);

		pos++;

		boolean block = false;
		nextToken3 = tokenList.get(startPos + pos);
		int token3type = TRNode.getNodeTypeNew(nextToken3, columnMetaInput);
		if (token3type == TRNode.TYPE_STAT_BLOCKBEGIN) {
			block = true;
			int blockendIdx = findMatchingBlockend(tokenList, startPos + pos);
			tokenBufferElse = tokenList.subList(startPos + pos, blockendIdx + 1);
			this.arguments.addAll(tokenBufferElse);

			Map<Token,Integer> innerScope = new HashMap<Token,Integer>();
			copyVariableScope(mapVarScope, innerScope);

			this.exprElse = new TRExpression();
			this.exprElse.setLocalVariable(true);
			this.exprElse.setAllowGoto(true);
			this.exprElse.setAllowLabel(true);
			this.exprElse.setBlockCode(block);
			this.exprElse.deepLevel = this.deepLevel + 1;
			this.exprElse.loopLevel = this.loopLevel; // if, else
														// if, else use the
														// same loopLevel
			this.exprElse.setNewSyntax(true);
			this.exprElse.setVariableScope(innerScope);
			this.exprElse.initWithToken(column, tokenBufferElse, columnMetaInput, lookupPool, mapVariable);
			pos = blockendIdx - startPos;
		} else if (token3type == TRNode.TYPE_UNKNOWN) {
			String msg = "Unknown node type: '" + nextToken3 + "' in ELSE statement.\n" + dumpTokens(tokenList, startPos);
			throw new DMTransformerException(msg, nextToken3);
		} else if (token3type == TRNode.TYPE_STAT_IF) {
			String msg = "Ambiguous IF statement in ELSE statement. You should probably use ELSEIF statement or add { } in ELSE.\n" + dumpTokens(tokenList, startPos);
			throw new DMTransformerException(msg, nextToken3);
		} else {
			// A single-statement body runs up to the terminator in the enclosing scope and nesting
			// level. Like the braced bodies it gets setLocalVariable(true).
			block = false;
			int terminatorIdx = findTerminator(tokenList, startPos + pos);
			List<Token> elseList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
			if (hasBlockCode(elseList)) {
				block = true;
				elseList = mergeBlockCode(elseList);
			}
			this.arguments.addAll(elseList);
			tokenBufferElse.addAll(elseList);
			this.exprElse = new TRExpression();
			this.exprElse.setLocalVariable(true);
			this.exprElse.setBlockCode(block);
			this.exprElse.deepLevel = this.deepLevel;
			this.exprElse.loopLevel = this.loopLevel; // if, else if,
														// else use the same
														// loopLevel
			this.exprElse.setNewSyntax(true);
			this.exprElse.setVariableScope(mapVarScope);
			this.exprElse.initWithToken(column, tokenBufferElse, columnMetaInput, lookupPool, mapVariable);
			pos = terminatorIdx - startPos;
		}

		return pos;
	}

	@Override
	public void setRuntimeVariable(Map<String, TRNodeObject> stackVars) {
		// Only bodies parsed as blocks receive the stack variables; the condition expressions are
		// not passed them.
		if (exprIf.isBlock()) {
			exprIf.setRuntimeVariable(stackVars);
		}
		for (TRExpression exprElseIf : listOfExprElseIf) {
			if(exprElseIf.isBlock()){
				exprElseIf.setRuntimeVariable(stackVars);
			}
		}
		if (exprElse != null) {
			if(exprElse.isBlock()){
				exprElse.setRuntimeVariable(stackVars);
			}
		}
	}

	@Override
	public void checkLabelDuplicate(Set<Token> setOfLabel) throws DMTransformerRuleException {
		// All bodies check against and add to the same set, in source order, so labels are
		// compared across branches as well. Condition expressions are not checked.
		exprIf.checkLabelDuplicate(setOfLabel);
		for (int cnt = 0; cnt < elseifCount; cnt++) {
			TRExpression exprElseIf = this.listOfExprElseIf.get(cnt);
			exprElseIf.checkLabelDuplicate(setOfLabel);
		}
		if (exprElse != null) {
			exprElse.checkLabelDuplicate(setOfLabel);
		}
	}

	@Override
	public void checkIllegalLabel(Set<Token> setOfLabel) throws DMTransformerRuleException {
		// Walks the bodies in the same order as checkLabelDuplicate, with the same shared set and
		// again skipping the conditions.
		exprIf.checkIllegalLabel(setOfLabel);
		for (int cnt = 0; cnt < elseifCount; cnt++) {
			TRExpression exprElseIf = this.listOfExprElseIf.get(cnt);
			exprElseIf.checkIllegalLabel(setOfLabel);
		}
		if (exprElse != null) {
			exprElse.checkIllegalLabel(setOfLabel);
		}
	}

	@Override
	public boolean isAggregation() {
		// Returns true as soon as any condition or any body (if, elseif or else) reports
		// aggregation.
		if (exprCondition.isAggregation()) {
			return true;
		}
		if(exprIf.isAggregation()) {
			return true;
		}
        for (TRExpression exp : listOfElseIfCondition) {
            if (exp.isAggregation()) {
                return true;
            }
        }
        for (TRExpression exp : listOfExprElseIf) {
            if (exp.isAggregation()) {
                return true;
            }
        }
        if (exprElse != null && exprElse.isAggregation()) {
            return true;
        }
        return false;
	}

	@Override
	public void setSecondPhase(boolean b) {
		// Propagates the flag to every condition and body, and to the else body when present.
		exprCondition.setSecondPhase(b);
		exprIf.setSecondPhase(b);
        for (TRExpression exp : listOfElseIfCondition) {
            exp.setSecondPhase(b);
        }
        for (TRExpression exp : listOfExprElseIf) {
            exp.setSecondPhase(b);
        }
        if (exprElse != null) {
        	exprElse.setSecondPhase(b);
        }
	}
}
