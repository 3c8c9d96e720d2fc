/*
 * Implements the isnull transform rule. It returns true when the first argument evaluates to null,
 * or, for a String, when its trimmed text equals the string form of the second argument. When no
 * second argument is given, init compiles the rule text '' in its place, so a successful init
 * always builds arg2. transform has no column-null check and evaluates both arguments for every
 * record.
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

public class TRIsnull implements ITransformRule {
	private String returntype = "Boolean";
	private TRExpression arg1 = null, arg2 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (!((args.length >= 1) && (args.length <= 2))) {
			String argsexcp = Messages.getString(
					"Error.Transform.RuleInitialArgument", new Object[]{
							"isnull", Integer.valueOf(column + 1)});
			throw new DMTransformerException(argsexcp);
		} else {
			arg1 = new TRExpression();
			try {
				List<Token> localArgs;
				localArgs = DMRule.parseRuleToTokens((((Token) args[0]))
						.getRuletext());
				arg1.initWithToken(column, localArgs, inmeta, lookupPool,
						mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			if (args.length == 2) {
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
			} else {
				arg2 = new TRExpression();
				try {
					List<Token> localArgs;
					localArgs = DMRule.parseRuleToTokens("''");
					arg2.initWithToken(column, localArgs, inmeta, lookupPool,
							mapVariable);
				} catch (Exception e) {
					e.printStackTrace();
					throw new DMTransformerException(e.getMessage());
				}
			}
		}

	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// Both expressions are evaluated before any test, so an error in arg2 surfaces even when
		// obj1 is null.
		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		if (obj1 == null)
			return new Boolean(true);
		if (obj2 == null) {
			return new Boolean(false);
		}
		// Non-null values that are not Strings always give false, whatever arg2 holds.
		if (obj1 instanceof String) {
			// Only the first value is trimmed. With arg2 'N/A', the value "  N/A " gives true, but
			// with arg2 ' N/A' the same value gives false.
			String k1 = obj1.toString().trim();
			String k2 = obj2.toString();
			if (k2 == null)
				return new Boolean(false);
			if (k1.equals(k2)) {
				return new Boolean(true);
			} else
				return new Boolean(false);
		} else
			return new Boolean(false);
	}

	/**
	 * Returns true only when each of s1 and s2 is either the empty string or the literal text
	 * null.
	 */
	private boolean equals(String s1, String s2) {
		boolean b = true;
		if (!(s1.equals("") || s1.equals("null"))
				|| !(s2.equals("") || s2.equals("null")))
			b = false;
		return b;
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		if (arg2 != null)
			arg2.setSecondPhase(b);
	}

	public boolean isAggregation() {

		if (arg1.isAggregation()) {
			return true;
		}
		if (arg2 != null && arg2.isAggregation()) {
			return true;
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		if (arg2 != null)
			arg2.uninitialize();
	}

}
