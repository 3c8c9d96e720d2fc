/*
 * Implements the lower rule, which returns one argument's text in lower case, or null when the
 * value is null. init parses the argument expression, and transform evaluates it for each record.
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

public class TRLower implements ITransformRule {
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return "String";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Exactly one argument is accepted, and the column in the error message is one-based.
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "lower", (column + 1));
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null target column returns null without evaluating the argument.
		if(ITransformRule.isRecordCulmnNull(column, record)){
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();

		if (obj != null) {
			return obj.toString().toLowerCase();
		} else {
			return (String) null;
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
