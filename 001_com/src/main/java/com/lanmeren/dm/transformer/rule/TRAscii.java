/*
 * Transform rule that returns the numeric code of the first character of its single argument's
 * text as a Long. init compiles exactly one argument expression, and transform evaluates it for
 * each record, turning non-String values into text through toString first.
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

public class TRAscii implements ITransformRule {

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
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "ascii", column + 1);
			throw new DMTransformerException(msg);
		}
		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e) {
			throw new DMTransformerException(e.getMessage());
		}

	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj = arg1.doExpress(record).getValue();
		// A null value and empty text both give 0 rather than null.
		if (obj == null) {
			return new Long(0);
		}
		String v = obj.toString();

		if (v.equals("")) {
			return new Long(0);
		} else {
			// Only the first UTF-16 char is read, so "Apple" gives 65, and a character outside the
			// Basic Multilingual Plane yields its high surrogate value.
			char[] val = v.toCharArray();
			return new Long(val[0]);
		}

	}

	/**
	 * Phase and aggregation status come from the argument expression alone.
	 */
	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}
	
	@Override
	public boolean isAggregation(){
		if(arg1.isAggregation())
			return true ;
		else
			return false ;
	}
	
	public void uninitialize(){
		arg1.uninitialize();
	}
}
