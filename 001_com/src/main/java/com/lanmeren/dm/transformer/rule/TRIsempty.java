/*
 * Implements the isempty transform rule. The single argument expression is evaluated for each
 * record, and the result is true for null or for a String that is empty after trimming, and false
 * otherwise. init compiles the argument once, and the other methods forward to that expression.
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

public class TRIsempty implements ITransformRule {
	private String returntype = "Boolean";
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String argsexcp = Messages.getString(
					"Error.Transform.RuleInitialArgument", new Object[]{
							"isempty", Integer.valueOf(column + 1)});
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
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// When isRecordCulmnNull reports the rule's column as null, the result is null rather than
		// a Boolean, and the argument is not evaluated.
		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return new Boolean(true);
		}
		// Only String values are trimmed; any other non-null type, such as a Long 0, is reported
		// as not empty.
		if (obj instanceof String) {
			// trim strips leading and trailing characters up to U+0020, so whitespace-only text
			// such as "  \t" counts as empty.
			String k = obj.toString().trim();
			if (k.equals("")) {
				return new Boolean(true);
			} else
				return new Boolean(false);
		}
		return new Boolean(false);
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1.isAggregation()) {
			return true;
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
	}

}
