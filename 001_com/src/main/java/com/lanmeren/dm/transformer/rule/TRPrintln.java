/*
 * Writes each record's evaluated expression to standard output and returns the value unchanged, so
 * it can wrap any expression for tracing. init parses the single argument, and the other methods
 * forward to that expression.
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

public class TRPrintln implements ITransformRule {

	// Return Type of this function
	private String returntype = "String";

	// Value for this column
	private TRExpression arg1 = null;

	// Column to be transformed
	private int column = 0;

	@Override
	public String getReturnType() {

		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "println", column + 1);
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

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object value = arg1.doExpress(record).getValue();
		// A null value prints as "<NULL>" on the console but is still returned as null.
		if (value == null)
			System.out.println("<NULL>");
		else
			System.out.println(value.toString());

		// The raw value is returned, not the printed string form.
		return value;
	}

	@Override
	public void setSecondPhase(boolean b) {
		// Forwarding lets an aggregating argument expression take part in the second phase.
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;

		return false;
	}

	@Override
	public void uninitialize() {
		arg1.uninitialize();
	}

}
