/*
 * Concatenates an expression's values per group over two passes. In the first phase, each record
 * whose optional condition is true appends its value to a buffer keyed by the record's last field,
 * newline-separated, and transform returns null. After setSecondPhase(true), transform returns the
 * finished text for that record's group. mergeMap is the state shared between the phases, so a
 * group's text is complete only once all of its records have passed through the first phase.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TRMerge implements ITransformRule {

	// Return Type of this function
	private String returntype = "String";

	/**
	 * Optional filter taken from the second argument. It must evaluate to a Boolean, or transform
	 * throws.
	 */
	private TRExpression argCondition = null;
	private TRExpression arg1 = null;
	// Column to be transformed
	private int column = 0;

	private boolean bSecondPhase = false;

	//To record the merge  content, key is the special string for each group.
	//Value is the merged string.
	private Map<String, StringBuffer> mergeMap = new HashMap<String, StringBuffer>();

	@Override
	public String getReturnType() {

		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Accepts one or two arguments. Zero arguments pass this check but fail on args[0] below.
		if (args.length > 2) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "merge", column + 1);
			throw new DMTransformerException(msg);
		}

		if (args.length == 2) {
			argCondition = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
				argCondition.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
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

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		String hashvalue = null;
		StringBuffer buf = null;

		// The condition is applied only while collecting; second-phase reads ignore it.
		if (!bSecondPhase && argCondition != null) {
			Object condition = argCondition.doExpress(record).getValue();
			if (!(condition instanceof Boolean)) {
				String msg = "Transform rule 'merge' runtime exception: "
						+ "the return value of condition argument is not boolean";
				throw new DMTransformerException(msg);
			}
			if (!((Boolean) condition))
				return null;
		}
		// The record's final field is the group key, so records of one group must share that final
		// value.
		hashvalue = record.getData(record.size()-1);
		buf = mergeMap.get(hashvalue);

		// The second phase only reads; a group that got no entries in the first phase yields null.
		if (bSecondPhase)
			return buf == null ? null : buf.toString();

		if (buf == null) {
			buf = new StringBuffer();
			mergeMap.put(hashvalue, buf);
		} else {
			// The newline is added before each value after the first, even when that value is
			// null. Example: values "a", null, "b" give "a\n\nb".
			buf.append("\n");
		}

		Object argValue = arg1.doExpress(record).getValue();

		if (argValue != null)
			buf.append(argValue);

		return null;
	}

	@Override
	public void setSecondPhase(boolean b) {
		bSecondPhase = b;
	}

	@Override
	public boolean isAggregation() {
		// Reports aggregation unconditionally, whatever its arguments are.
		return true;
	}

	@Override
	public void uninitialize() {
		if (argCondition != null)
			argCondition.uninitialize();
	}

}
