/*
 * Removes trailing spaces, tabs, newlines and carriage returns from an expression's text. Leading
 * whitespace and any other characters, such as form feeds, stay in place. init parses the single
 * argument, and the remaining methods forward to it.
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

public class TRRTrim implements ITransformRule {

	// Value for this column
	private TRExpression arg1 = null;

	// Column to be transformed
	private int column = 0;

	@Override
	public String getReturnType() {

		return "String";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;

		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "rtrim", column + 1);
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

	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {

		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object value = arg1.doExpress(record).getValue();
		if (value == null)
			return (String) null;

		String data = value.toString();
		if (data.isEmpty())
			return "";

		// Fast path: if the last character is not one of the four, the text is returned without
		// copying.
		char ch = data.charAt(data.length() - 1);
		if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
			return data;

		int idx = -1;
		// Scans backward for the last character that is not whitespace. Example: "ab \t" stops at
		// i=1, giving substring(0, 2) = "ab".
		for (int i = data.length() - 1; i >= 0; i--) {
			if (data.charAt(i) != ' ' && data.charAt(i) != '\t' && data.charAt(i) != '\n' && data.charAt(i) != '\r') {
				idx = i;
				break;
			}
		}

		// No such character means the text is entirely whitespace, which trims to "".
		if (idx == -1)
			return "";
		else
			return data.substring(0, idx + 1);
	}

	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {

		if (arg1.isAggregation())
			return true;

		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
	}
}
