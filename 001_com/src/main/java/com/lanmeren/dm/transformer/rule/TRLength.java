/*
 * Implements the length rule, which returns the character count of one argument's text as a Long.
 * init parses the argument expression, and transform evaluates it for each record.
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

public class TRLength implements ITransformRule {
	private String returntype = "Long";
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "length", (column + 1));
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
		// A null target column gives null, which differs from the 0 returned below for a null
		// argument value.
		if(ITransformRule.isRecordCulmnNull(column, record)){
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();

		if (obj == null) {
			// A null argument value counts as length 0.
			return new Long(0);
		} else {
			// The count is String.length of the value's text in UTF-16 units, so a Long 1234 gives
			// 4 and a character outside the Basic Multilingual Plane counts as 2.
			return new Long(obj.toString().length());
		}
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
