/*
 * Turns a token list into an ordered list of statement expressions and runs them against a record.
 * initWithToken walks the tokens once, picks a parser by the type of each leading token, and
 * records where labels sit. doExpress runs the list, jumps to a stored label position on goto, and
 * leaves early on return, break, continue or an unresolved goto, setting the matching flag for the
 * caller. Nested blocks and statements each get a copy of the variable scope. parseStatement and
 * plain expressions work on this block's own scope map.
 */
package com.lanmeren.dm.transformer;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.DMTransformerRuleException;
import com.lanmeren.dm.core.IDMRecord;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A block of statements of the new rule syntax, "{ statement; statement; ... }": if, for, while,
 * var, goto, label, return, variable assignments and plain expressions. The statements run in
 * order; the value of the block is the value of the last statement that gave one (getPreNode). A
 * break, continue or goto that the block cannot resolve stops it, and its node is returned so that
 * the enclosing loop or block sees it.
 */
public class TRExpressionBlockCode extends TRExpression {

	/** The statements of the block, in order. */
	protected List<TRExpression> listOfCode = new ArrayList<TRExpression>();
	/** Label name to the position of its label statement in listOfCode. */
	public Map<Token, Integer> mapOfLabel = new HashMap<Token, Integer>();
	/**
	 * Value of the last statement that gave one during the current doExpress; reset at the start
	 * of each run.
	 */
	private TRNode preNode = null;

	public TRExpressionBlockCode() {
		super();
		init();
	}

	public TRExpressionBlockCode(boolean keepNull) {
		super(keepNull);
		init();
	}

	/**
	 * Both constructors end here, so every block is typed INNERBLOCK with the block and new-syntax
	 * flags set.
	 */
	private void init() {
		setType(ExpressionType.INNERBLOCK);
		bIsBlock = true;
		bNewSyntax = true;
	}

	public List<TRExpression> getBlockCodeList() {
		return listOfCode;
	}

	public TRNode getPreNode() {
		return preNode;
	}

	public void setPreNode(TRNode node) {
		this.preNode = node;
	}

	@Override
	public void initWithToken(int column, List<Token> args, List<DMMetaColumn> columnMetaInput,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable)
			throws DMTransformerException {
		this.arguments = new ArrayList<Token>(args);
		this.column = column;
		this.columnMetaInput = columnMetaInput;
		this.lookupPool = lookupPool;
		this.mapVariable = mapVariable;
		// The scope may already have been set through setVariableScope before this call; a new map
		// is made only when none is present.
		if (this.mapOfVariableScope == null) {
			this.mapOfVariableScope = new HashMap<Token, Integer>();
		}

		// The statements' own parsers read the whole token list, braces included; the statements of
		// the block lie between its braces.
		List<Token> tokens = new ArrayList<Token>(args);
		int pos = 0;
		int end = tokens.size();
		// The outer braces are stripped only when the first token opens a block whose match is the
		// last token. For "{ a; } { b; }" (indexes 0 to 7), the first brace closes at 3, not 7, so
		// all tokens stay and both blocks are parsed as inner statements.
		if (tokens.size() >= 2 && TRNode.getNodeTypeNew(tokens.get(0), columnMetaInput) == TRNode.TYPE_STAT_BLOCKBEGIN
				&& findMatchingBlockend(tokens, 0) == tokens.size() - 1) {
			pos = 1;
			end = tokens.size() - 1;
		}

		while (pos < end) {
			Token token = tokens.get(pos);
			int type = TRNode.getNodeTypeNew(token, columnMetaInput);
			TRExpression expr = null;
			switch (type) {
			// A stray ';' is an empty statement and adds nothing to the list.
			case TRNode.TYPE_STAT_TERMINATE:
				pos++;
				continue;
			case TRNode.TYPE_STAT_BLOCKBEGIN: {
				int blockEnd = findMatchingBlockend(tokens, pos);
				// A copy, so variables declared inside the inner block are not visible after it.
				Map<Token, Integer> innerScope = new HashMap<Token, Integer>(mapOfVariableScope);
				expr = new TRExpression(bKeepNull);
				expr.setLocalVariable(true);
				expr.setAllowGoto(true);
				expr.setAllowLabel(true);
				expr.setBlockCode(true);
				expr.deepLevel = this.deepLevel + 1;
				expr.loopLevel = this.loopLevel;
				expr.setNewSyntax(true);
				expr.setSourceCode(this.sourceCode);
				expr.setVariableScope(innerScope);
				// The inner expression gets the tokens from the opening brace to its match, braces
				// included; pos then moves past the closing brace.
				expr.initWithToken(column, new ArrayList<Token>(tokens.subList(pos, blockEnd + 1)), columnMetaInput, lookupPool,
						mapVariable);
				pos = blockEnd + 1;
				break;
			}
			case TRNode.TYPE_STAT_IF:
				expr = new TRExpressionStatIf();
				break;
			case TRNode.TYPE_STAT_FOR:
				expr = new TRExpressionStatFor();
				break;
			case TRNode.TYPE_STAT_WHILE:
				expr = new TRExpressionStatWhile();
				break;
			case TRNode.TYPE_STAT_VAR:
				expr = new TRExpressionStatVar();
				break;
			case TRNode.TYPE_STAT_LABEL:
				expr = new TRExpressionStatLabel();
				break;
			case TRNode.TYPE_STAT_GOTO:
				expr = new TRExpressionStatGoto();
				break;
			case TRNode.TYPE_STAT_RETURN:
				expr = new TRExpressionStatReturn();
				break;
			case TRNode.TYPE_VARIABLE:
				expr = new TRExpressionVariable();
				break;
			case TRNode.TYPE_STAT_ELSEIF:
			case TRNode.TYPE_STAT_ELSE:
				// An else or elseif reaching this switch has no if before it, so the rule is
				// rejected with a dump of the tokens from that point.
				throw new DMTransformerRuleException("Incorrect syntax : '" + token.getRuletext()
						+ "' without IF statement.\n" + dumpTokens(tokens, pos), token);
			default:
				break;
			}

			if (expr != null && type != TRNode.TYPE_STAT_BLOCKBEGIN) {
				// a statement: it reads its own tokens and says where it ended
				expr.setVariableScope(new HashMap<Token, Integer>(mapOfVariableScope));
				expr.deepLevel = this.deepLevel;
				expr.loopLevel = this.loopLevel;
				expr.setSourceCode(this.sourceCode);
				// The statement gets the whole token list. parseStatement starts at pos and
				// returns how many tokens past pos it used. For example, a statement at pos 4 with
				// offset 6 ends at 10, and parsing goes on at 11.
				expr.initWithToken(column, tokens, columnMetaInput, lookupPool, mapVariable);
				int offset = expr.parseStatement(tokens, pos, token, mapOfVariableScope);
				pos = pos + offset + 1;
			} else if (expr == null) {
				// a plain expression up to its ';'
				int last = terminator(tokens, pos, end);
				// Without a ';' the statement runs to the last token inclusive; otherwise the ';'
				// itself is left out.
				boolean terminated = tokens.get(last).getRuletext().equals(";");
				List<Token> stat = new ArrayList<Token>(tokens.subList(pos, terminated ? last : last + 1));
				if (hasBlockCode(stat)) {
					stat = mergeBlockCode(stat);
				}
				expr = new TRExpression(bKeepNull);
				expr.deepLevel = this.deepLevel;
				expr.loopLevel = this.loopLevel;
				expr.setNewSyntax(true);
				expr.setSourceCode(this.sourceCode);
				expr.setVariableScope(mapOfVariableScope);
				expr.initWithToken(column, stat, columnMetaInput, lookupPool, mapVariable);
				// A label operator standing alone is registered like a label statement, at the
				// index this expression will take in listOfCode.
				if (stat.size() == 1 && TRNode.getNodeTypeNew(stat.get(0), columnMetaInput) == TRNode.TYPE_OP_LABEL) {
					mapOfLabel.put(stat.get(0), listOfCode.size());
				}
				pos = last + 1;
			}
			if (expr.getType() == ExpressionType.LABEL) {
				// The stored index is the label's own position; a goto resumes at the statement
				// after it.
				mapOfLabel.put(((TRExpressionStatLabel) expr).getLabelname(), listOfCode.size());
			}
			listOfCode.add(expr);
		}
	}

	/** The ';' that ends the statement at pos, or the last token of the block when there is none. */
	private int terminator(List<Token> tokens, int pos, int end) throws DMTransformerException {
		int last;
		try {
			last = findTerminator(tokens, pos);
		} catch (EmptyStackException e) {
			last = end - 1;
		}
		// Capped at the block's last token, so a ';' found beyond the closing brace is never used
		// as this statement's end.
		return Math.min(last, end - 1);
	}

	@Override
	public TRNode doExpress(IDMRecord record) throws DMTransformerException {
		// Flags are cleared on each run, so a block run again for the next record or loop pass
		// carries no earlier break, goto or return.
		bBreak = false;
		bContinue = false;
		bReturn = false;
		bGoto = false;
		tolabel = null;
		preNode = null;

		int pos = 0;
		while (pos < listOfCode.size()) {
			TRExpression expr = listOfCode.get(pos++);
			TRNode node = expr.doExpress(record);
			// For a variable assignment, the block's value is the variable's current value in
			// mapVariable, not what doExpress returned.
			if (expr.getType() == ExpressionType.VARIABLE) {
				node = mapVariable.get(((TRExpressionVariable) expr).getVariableName());
			}

			// A return statement, or a nested expression that itself hit a return, ends the block.
			// For the nested case, the value is that expression's inner block's preNode.
			if (expr.getType() == ExpressionType.RETURN || expr.isReturn()) {
				bReturn = true;
				preNode = expr.isReturn() ? expr.blockCode.getPreNode() : node;
				return preNode;
			} else if (node instanceof TRNodeStatementBreak) {
				bBreak = true;
				keepBranchValue(expr);
				return node;
			} else if (node instanceof TRNodeStatementContinue) {
				bContinue = true;
				keepBranchValue(expr);
				return node;
			} else if (node instanceof TRNodeStatementGoto) {
				Token label = ((TRNodeStatementGoto) node).getLabelname();
				tolabel = label;
				Integer labelPos = mapOfLabel.get(label);
				// Label in this block: for example, a label at index 2 resumes the run at index 3.
				// A label earlier in the list repeats the statements between them.
				if (labelPos != null) {
					pos = labelPos.intValue() + 1;
				} else if (deepLevel == 0) {
					throw new DMTransformerException("Unable to find goto label name <" + label + ">", label);
				} else {
					bGoto = true;
					return node;
				}
			} else if (node != null && !(node instanceof TRNodeStatementLabel)) {
				preNode = node;
			}
		}
		// An empty block, or one where no statement gave a value, yields an empty string node
		// rather than null.
		return preNode == null ? new TRNodeString("") : preNode;
	}

	/** The value that a branch of an if gave before it broke out is the value of this block. */
	private void keepBranchValue(TRExpression expr) {
		// Only an if statement's inner block value is kept; a break or continue from any other
		// statement leaves preNode as it was.
		if (expr instanceof TRExpressionStatIf && expr.blockCode != null && expr.blockCode.getPreNode() != null) {
			preNode = expr.blockCode.getPreNode();
		}
	}

	@Override
	public boolean isGoto() {
		return bGoto;
	}

	@Override
	public boolean isReturn() {
		return bReturn;
	}

	@Override
	public void setRuntimeVariable(Map<String, TRNodeObject> stackVars) {
		// Only statements that are blocks themselves receive the runtime variables.
		for (TRExpression expr : listOfCode) {
			if (expr.isBlock()) {
				expr.setRuntimeVariable(stackVars);
			}
		}
	}

	/** Makes the given variables (a loop's own) visible to the statements of the block. */
	public void copyRuntimeVariable(Map<String, TRNodeObject> vars) {
		// The identity check keeps a map from being copied into itself. putAll replaces any
		// variable of the same name.
		if (mapVariable != null && vars != null && vars != mapVariable) {
			mapVariable.putAll(vars);
		}
	}

	@Override
	public void checkLabelDuplicate(Set<Token> setOfLabel) throws DMTransformerRuleException {
		// The same set is passed down into every nested statement, so a label name must be unique
		// across the whole rule, not just this block.
		for (Token label : mapOfLabel.keySet()) {
			if (!setOfLabel.add(label)) {
				throw new DMTransformerRuleException("Duplicate label name <" + label.getRuletext() + ">", label);
			}
		}
		for (TRExpression expr : listOfCode) {
			expr.checkLabelDuplicate(setOfLabel);
		}
	}

	@Override
	protected void checkIllegalLabel(Set<Token> setOfLabel) throws DMTransformerRuleException {
		// checkLabelDuplicate fills such a set with every label it visits. With that set, a goto
		// to a label anywhere in the rule passes, and one naming no label is rejected.
		for (TRExpression expr : listOfCode) {
			if (expr instanceof TRExpressionStatGoto && !setOfLabel.contains(((TRExpressionStatGoto) expr).getLabelname())) {
				Token label = ((TRExpressionStatGoto) expr).getLabelname();
				throw new DMTransformerRuleException("Unable to find goto label name <" + label.getRuletext() + ">", label);
			}
			expr.checkIllegalLabel(setOfLabel);
		}
	}

	@Override
	public boolean isAggregation() {
		// One aggregating statement anywhere in the block makes the whole block aggregating.
		for (TRExpression expr : listOfCode) {
			if (expr.isAggregation())
				return true;
		}
		return false;
	}

	@Override
	public void setSecondPhase(boolean secondPhase) {
		for (TRExpression expr : listOfCode) {
			expr.setSecondPhase(secondPhase);
		}
	}

	@Override
	public void uninitialize() {
		for (TRExpression expr : listOfCode) {
			expr.uninitialize();
		}
	}
}
