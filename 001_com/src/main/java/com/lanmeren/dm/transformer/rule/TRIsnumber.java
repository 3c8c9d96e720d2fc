/*
 * Implements the isnumber rule, which reports whether one argument expression evaluates to text
 * made only of digits and spaces. init must run first: it checks the argument count and parses the
 * argument's rule text into a TRExpression, which transform then evaluates for each record before
 * scanning the resulting text.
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

public class TRIsnumber implements ITransformRule {
	private String returntype = "Boolean";
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Exactly one argument is accepted, and the error message shows the column one-based, so
		// column 0 is reported as 1.
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "isnumber", (column + 1));
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// When this check reports true, the result is null rather than false and the argument is
		// not evaluated.
		if(ITransformRule.isRecordCulmnNull(column, record)){
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null)
			return new Boolean(false);

		String s = obj.toString();
		// Each character must be a digit 0-9 or a space, so "12 34" gives true while "-5" and
		// "3.0" give false. An empty string never enters the loop and gives true.
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch < '0' || ch > '9') && (ch != ' ')) {
				return new Boolean(false);
			}
		}
		return new Boolean(true);
	}

	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (this.arg1.isAggregation())
			return true;
		else
			return false;
	}

	@Override
	public void uninitialize() {
		this.arg1.uninitialize();
	}
}
