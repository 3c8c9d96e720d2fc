/*
 * Implements the indexof transform rule. It finds a pattern string inside a data string and
 * returns the position as a Long, or 0 when the pattern is absent. init compiles two or three
 * argument tokens into TRExpression objects once, and transform evaluates them against each record
 * and calls String.indexOf. setSecondPhase, isAggregation and uninitialize forward to whichever
 * argument expressions were built, so init must run before any of them.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRIndexof implements ITransformRule {
	/**
	 * Compiled argument expressions for the data, the pattern and the optional start offset. arg3
	 * stays null when only two arguments are given, and every later method tests it before use.
	 */
	private TRExpression arg1 = null, arg2 = null, arg3 = null;
	/**
	 * Zero-based output column; error messages report it as column + 1.
	 */
	private int column = 0;

	public String getReturnType() {
		return "Long";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// args[0]: string; args[1]: String(Pattern);
		// args[2]: Long(Start Position), optional
		// Return Long, the index position which begins from 1. Return 0 if no
		// match found.
		if (!(args.length == 2 || args.length == 3)) {
			String argsexcp = Messages.getString(
					"Error.Transform.RuleInitialArgument", new Object[]{
							"indexof", Integer.valueOf(column + 1)});
			throw new DMTransformerException(argsexcp);
		} else {
			arg1 = new TRExpression();
			try {
				List<Token> localArgs;
				// Each argument arrives as a Token whose rule text is tokenized again and compiled
				// against the input metadata, lookup pool and variables. Any failure is rethrown
				// as DMTransformerException with the same message.
				localArgs = DMRule.parseRuleToTokens((((Token) args[0])).getRuletext());
				arg1.initWithToken(column, localArgs, inmeta, lookupPool,
						mapVariable);

			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}

			arg2 = new TRExpression();
			try {
				List<Token> localArgs;
				localArgs = DMRule.parseRuleToTokens((((Token) args[1]))
						.getRuletext());
				arg2.initWithToken(column, localArgs, inmeta, lookupPool,
						mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}

			if (args.length == 3) {
				arg3 = new TRExpression();
				try {
					List<Token> localArgs;
					localArgs = DMRule.parseRuleToTokens((((Token) args[2]))
							.getRuletext());
					arg3.initWithToken(column, localArgs, inmeta, lookupPool,
							mapVariable);

				} catch (Exception e) {
					e.printStackTrace();
					throw new DMTransformerException(e.getMessage());
				}
			}
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		String data, pattern;
		// -1 means no start was given. A third argument that does not evaluate to a Long also
		// leaves it at -1, so the search starts at offset 0.
		int start_idx = -1;
		if (arg3 != null) {
			Object obj3 = arg3.doExpress(record).getValue();
			if (obj3 instanceof Long)
				start_idx = ((Long) obj3).intValue();
		}
		if (obj1 == null || obj2 == null)
			return null;
		data = obj1.toString();
		pattern = obj2.toString();
		Integer integer = null;
		if (start_idx != -1)
			integer = data.indexOf(pattern, start_idx);
		else
			integer = data.indexOf(pattern);

		Integer idx = integer;
		// indexOf returns -1 for no match, so adding one turns that into 0 and turns a match at
		// offset 0 into 1. For example, data "abcabc" with pattern "c" and start 3 gives indexOf 5
		// and a result of 6.
		idx = idx + 1;

		return new Long(idx.intValue());
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1.isAggregation()) {
			return true;
		}
		if (arg2.isAggregation()) {
			return true;
		}
		if (arg3 != null) {
			if (arg3.isAggregation()) {
				return true;
			}
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
		if (arg3 != null)
			arg3.uninitialize();
	}
}
