/*
 * Implements the isdecimal transform rule, a character scan that returns true when every character
 * of the single argument's string form is a digit, space, period or minus sign. It does not check
 * where these characters sit or how often they appear, so "-1 2.3.4" passes while "1e5" and "+1"
 * fail.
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

public class TRIsdecimal implements ITransformRule {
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
							"isdecimal", Integer.valueOf(column + 1)});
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
		if (ITransformRule.isRecordCulmnNull(column, record)) {
			return null;
		}
		// The value is judged through toString, so a Long or other non-String value is checked on
		// its printed form.
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return new Boolean(false);
		}
		String s = obj.toString();
		char ch;
		// An empty string runs no iterations and so returns true.
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch < '0' || ch > '9') {
				if (ch != ' ' && ch != '.' && ch != '-')
					return new Boolean(false);
			}
		}
		return new Boolean(true);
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
