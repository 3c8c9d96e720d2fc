/*
 * Implements the ltrim rule, which removes leading space, tab, newline and carriage-return
 * characters from one argument's text; any other whitespace is kept. init parses the argument
 * expression, and transform applies it to each record.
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

public class TRLTrim implements ITransformRule {
	private TRExpression arg1 = null;
	private int column = 0;

	public String getReturnType() {
		return "String";
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 1) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "ltrim", (column + 1));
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
		if(ITransformRule.isRecordCulmnNull(column, record)){
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();
		// A null value stays null, and an empty string is returned as an empty string.
		if (obj == null) {
			return (String) null;
		} else {
			String data = obj.toString();
			if (data.isEmpty()) {
				return "";
			}

			// If the first character is not one of the four trimmed characters, the text is
			// returned unchanged without a scan.
			if (data.charAt(0) == ' ' || data.charAt(0) == '\t' || data.charAt(0) == '\n' || data.charAt(0) == '\r') {
				int idx = -1;

				// The loop stops at the first character outside the set, so "\t  ab " becomes "ab
				// " and the trailing blank is kept.
				for (int i = 0; i < data.length(); i++) {
					if (data.charAt(i) == ' ' || data.charAt(i) == '\t' || data.charAt(i) == '\n'
							|| data.charAt(i) == '\r') {
						continue;
					} else {
						idx = i;
						break;
					}
				}

				// idx stays -1 only when every character was trimmable, as in " \t\n", which gives
				// an empty string.
				if (idx == -1) {
					return "";
				} else {
					return data.substring(idx);
				}
			} else {
				return data;
			}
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
