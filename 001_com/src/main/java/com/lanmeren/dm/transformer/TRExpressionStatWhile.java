/*
 * Parses and runs a while loop: the parenthesised condition inside the statement token becomes a
 * test expression, and the following braced block or single statement up to ';' becomes a
 * block-code body. doExpress repeatedly tests the condition and runs the body's statement list
 * through runLoop, which sets break, continue, return and goto flags on both this object and the
 * body. doExpress reads those flags after each pass to choose the loop's result node. The
 * condition is bound to mapVariableLocal, which doExpress refills from the shared mapVariable
 * before the first test.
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

/**
 * For While loop, Java like syntax,
 * Syntax: while (n < 100 ) {  if(i>5) continue;  }
 * 
 */
public class TRExpressionStatWhile extends TRExpression {

	/**
	 * Built from the condition's tokens in parseStatement; when it is null, runLoopCondition
	 * treats the condition as true.
	 */
	protected TRExpression exprLoopTest = null;
	/**
	 * Map the condition expression is bound to; initWithToken replaces it and each doExpress call
	 * fills it from mapVariable.
	 */
	protected Map<String, TRNodeObject> mapVariableLocal = null;
	/**
	 * Set when a goto names a label not in this body at a nested level; tolabel keeps the most
	 * recent goto target either way.
	 */
	public boolean bGoto = false;
	public Token tolabel;

	/**
	 * The second setType leaves the type as BLOCK in place of WHILE; goto is allowed and labels
	 * are not at this level.
	 */
	public TRExpressionStatWhile() {
		setType(ExpressionType.WHILE);
		bIsBlock = true;
		setNewSyntax(true);
		setType(ExpressionType.BLOCK);
		bAllowGoto = true;
		bAllowLabel = false;
	}

	@Override
	public void initWithToken(int column
			, List<Token> args
			, List<DMMetaColumn> columnMetaInput 
			, Map<String, Map<String, String>> lookupPool
			, Map<String, TRNodeObject> mapVariableOutside) 
					throws DMTransformerException {
		// Only stores context: args is ignored, as parseStatement takes the condition from the
		// statement token and the body from the token list.
		this.column = column;
		this.arguments = new ArrayList<Token>();
		this.lookupPool = lookupPool;
		this.columnMetaInput = columnMetaInput;
		this.mapVariable = mapVariableOutside;
		this.mapVariableLocal = new HashMap<String, TRNodeObject>();
	}

	@Override
	public int parseStatement(List<Token> tokenList
			, int startPos
			, Token statement
			, Map<Token, Integer> mapVarScope) 
				throws DMTransformerException {
		// Copies the caller's scope into this loop's own scope map before any parsing.
		this.copyVariableScope(mapVarScope, this.mapOfVariableScope);
		int pos = 0;
		if(!hasParentheses(statement)){
			String msg = "WHILE statement must follow (condition) expression.\n" + dumpTokens(tokenList, startPos);
			throw new DMTransformerException(msg, statement);
		}
		// Only the text between the parentheses is kept and re-tokenised, with parsing anchored at
		// the statement's line and index.
		statement = getInsideParentheses(statement);
		List<Token> args = null;
		try{
			DMRule.setParseBase(statement.getLine(), statement.getIndex());
			args = DMRule.parseRuleToTokens(statement.getRuletext());
		}catch(Exception e){
			e.printStackTrace();
			throw new DMTransformerException(e);
		}
		
		this.exprLoopTest = new TRExpression();
		exprLoopTest.setLocalVariable(false);
		exprLoopTest.setNewSyntax(true);
		// The test gets the caller's scope but is bound to mapVariableLocal, not mapVariable.
		exprLoopTest.setVariableScope(mapVarScope);
		exprLoopTest.initWithToken(column, args
				, this.columnMetaInput, this.lookupPool
				, this.mapVariableLocal);
		
		List<Token> tokenBuffer = new ArrayList<Token>();
		pos++;
		Token token = tokenList.get(startPos + pos);
		int tokentype = TRNode.getNodeTypeNew(token, this.columnMetaInput);
		// A braced body becomes a block one level deeper with a copied scope, so names declared
		// inside stay out of the caller's scope; goto and labels are allowed and loopLevel rises
		// by one. pos ends on the closing brace: with the brace at offset 1 and its match at
		// offset 6, 6 is returned.
		if (tokentype == TRNode.TYPE_STAT_BLOCKBEGIN) {
			this.deepLevel++;
			this.bIsBlock = true;
			int blockendIdx = findMatchingBlockend(tokenList, startPos + pos);
			tokenBuffer = tokenList.subList(startPos + pos, blockendIdx + 1);
			this.arguments.addAll(tokenBuffer);
			Map<Token, Integer> innerScope = new HashMap<Token, Integer>();
			copyVariableScope(mapVarScope, innerScope);
			blockCode = new TRExpressionBlockCode();
			blockCode.setLocalVariable(true);
			blockCode.setAllowGoto(true);
			blockCode.setAllowLabel(true);
			blockCode.setBlockCode(this.bIsBlock);
			blockCode.deepLevel = this.deepLevel;
			blockCode.loopLevel = this.loopLevel + 1;
			blockCode.setNewSyntax(true);
			blockCode.setVariableScope(innerScope);
			blockCode.initWithToken(column, tokenBuffer
					, this.columnMetaInput, this.lookupPool
					, this.mapVariable);
			pos = blockendIdx - startPos;
		} else {
			// Without braces the body is the tokens before the next terminator; it shares the
			// caller's scope map rather than a copy, and pos ends on the terminator.
			this.bIsBlock = false;
			// Stays at offset 1, so the terminator search starts at the token after the condition.
			int terminatorIdx = findTerminator(tokenList, startPos + pos);
			List<Token> whileList = new ArrayList<Token>(tokenList.subList(startPos + pos, terminatorIdx));
			if(hasBlockCode(whileList)){
				this.bIsBlock = true;
				whileList = mergeBlockCode(whileList);
			}
			arguments.addAll(whileList);
			tokenBuffer.addAll(whileList);
			blockCode = new TRExpressionBlockCode();
			blockCode.setNewSyntax(true);
			blockCode.setBlockCode(this.bIsBlock);
			blockCode.deepLevel = this.deepLevel;
			blockCode.loopLevel = this.loopLevel + 1;
			blockCode.setVariableScope(mapVarScope);
			blockCode.initWithToken(column, tokenBuffer
					, this.columnMetaInput, this.lookupPool
					, this.mapVariable);
			pos = terminatorIdx - startPos;
		}
		return pos;
	}
	
	/**
	 * Stops the loop on a false TRNodeBoolean or on an object node whose Boolean value prints as
	 * false; any other node kind raises an error quoting the condition's code.
	 */
	protected boolean runLoopCondition(IDMRecord record) throws DMTransformerException{
		// evaluate the loop test condition
		if (this.exprLoopTest!=null) {
			TRNode nodeLoopTest = this.exprLoopTest.doExpress(record);
			if(nodeLoopTest instanceof TRNodeBoolean){
				if(!((TRNodeBoolean)nodeLoopTest).getBoolean())
					return false;
			} else if(nodeLoopTest instanceof TRNodeObject && nodeLoopTest.getValue() instanceof Boolean) {
				String s = nodeLoopTest.getValue().toString();
				if("false".equalsIgnoreCase(s))
					return false;
			} else {
				String msg = "WHILE loop condition must be boolean value. <"
						+ compositeCode(this.exprLoopTest.arguments) + ">";
				throw new DMTransformerException(msg);
			}
		}
		return true;
	}

	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		// initial a separate area for each call
		copyVariable(mapVariable, mapVariableLocal);
		// The body takes its variables from mapVariableLocal; this copy is made once per call, not
		// per pass.
		blockCode.copyRuntimeVariable(mapVariableLocal);

		// Starts as an empty string node, so a loop whose condition is false at once returns it.
		TRNode lastNode = new TRNodeString("");
		while(this.runLoopCondition(record)){
			TRNode returnNode = runLoop(record);
			// On break a block body returns its last recorded node, and any other body returns the
			// last node kept here.
			if(isBreak()){
				if(this.blockCode.isBlock()){
					return this.blockCode.getPreNode();
				} else {
					return lastNode;
				}
			} else if(isContinue()){
				if(this.blockCode.isBlock()){
					lastNode = blockCode.getPreNode();
				}
			} else if (isReturn()) {
				return blockCode.getPreNode();
			} else if (blockCode.isGoto()){
				break;
			} else {
				// A string node with a non-null value becomes the result and the body's preNode;
				// every other result falls back to the body's preNode.
				if(returnNode instanceof TRNodeString){
					if(((TRNodeString)returnNode).getValue()!=null){
						lastNode = returnNode;
						this.blockCode.setPreNode(lastNode); //for blockCode.isBlock()
					} else {
						lastNode = blockCode.getPreNode();
					}
				} else {
					lastNode = blockCode.getPreNode();
				}
			}
		}
		return lastNode;
	}

	/**
	 * Runs one pass of the body's statements in order and returns the last node, or a new empty
	 * string node when no statement produced one. Flags on this object are cleared first, so each
	 * pass starts without a pending break, continue, goto or return.
	 */
	protected TRNode runLoop(IDMRecord record) throws DMTransformerException {
		List<TRExpression> listCode = this.blockCode.getBlockCodeList();
		TRExpression lastExpression = null;
		TRNode lastNode = null;
		// reset loop flags
		bBreak = false;
		bGoto = false;
		bContinue = false;
		bReturn = false;		
		int position = 0;
		while (position < listCode.size()) {
			lastExpression = listCode.get(position++);
			try {
				lastNode = lastExpression.doExpress(record);
			}catch(DMTransformerException e){
				// Rewraps the error with the failing statement's text so the message shows which
				// statement failed.
				String msg = "Runtime Exception: " + lastExpression.toString() + "\n" +e.getMessage();
				throw new DMTransformerException(msg, e);
			}
			// For a variable statement the result is replaced by that variable's node from
			// mapVariable.
			if (lastExpression.getType() == ExpressionType.VARIABLE) {
				lastNode = this.mapVariable.get(((TRExpressionVariable) lastExpression).getVariableName());
			}

			if(lastExpression.getType() == ExpressionType.RETURN){
				this.blockCode.bReturn = true;
				this.blockCode.setPreNode(lastNode);
				this.bReturn = true;
				break;
			} else if (lastNode instanceof TRNodeStatementBreak) {
				this.blockCode.bBreak = true;
				this.bBreak = true;
				// A break from a braced IF carries that IF's last node up as this body's preNode,
				// which doExpress then returns.
				if (lastExpression instanceof TRExpressionStatIf) {
					if (lastExpression.bIsBlock) {
						if (lastExpression.blockCode.getPreNode() != null) {
							this.blockCode.setPreNode(lastExpression.blockCode
									.getPreNode());
						}
					}
				}

				break;
			} else if (lastNode instanceof TRNodeStatementContinue) {
				this.blockCode.bContinue = true;
				this.bContinue = true;
				if (lastExpression instanceof TRExpressionStatIf) {
					if (lastExpression.bIsBlock) {
						if (lastExpression.blockCode.getPreNode() != null) {
							this.blockCode.setPreNode(lastExpression.blockCode
									.getPreNode());
						}
					}
				}

				break;
			} else if (lastNode instanceof TRNodeStatementGoto) {
				tolabel = ((TRNodeStatementGoto) lastNode).getLabelname();

				// A label in this body moves execution to the statement after the label's stored
				// index: a label at index 2 resumes at statement 3.
				if (this.blockCode.mapOfLabel.containsKey(tolabel)) {
					Integer labelPos = this.blockCode.mapOfLabel.get(tolabel);
					position = labelPos.intValue() + 1;
				} else if(this.deepLevel==0){
					// when root level block. out-of-scope GOTO is not allowed
					String msg = "Unable to find goto label name <" + tolabel + ">";
					throw new DMTransformerException(msg, tolabel);
				} else {
					// In a nested block the goto is flagged and its node returned, so an enclosing
					// block can look for the label.
					bGoto = true;
					blockCode.bGoto = true;
					return lastNode;
				}
			} else {
				// Only non-null nodes replace preNode.
				if (lastNode != null) {
					this.blockCode.setPreNode(lastNode);
				}
			}
		}
		if(lastNode==null)
			return new TRNodeString();
		else
			return lastNode;
	}

	@Override
	public void checkLabelDuplicate(Set<Token> setOfLabel) throws DMTransformerRuleException {
		this.blockCode.checkLabelDuplicate(setOfLabel);
	}

	@Override
	public void checkIllegalLabel(Set<Token> setOfLabel) throws DMTransformerRuleException {
		this.blockCode.checkIllegalLabel(setOfLabel);		
	}

}
