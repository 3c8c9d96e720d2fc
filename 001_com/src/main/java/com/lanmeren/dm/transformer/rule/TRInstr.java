/*
 * Implements the instr transform rule. It returns, as a Long, the 1-based position of the n-th
 * occurrence of a search string in a String value, or 0 when there are fewer occurrences. init
 * compiles the text and search-key arguments into TRExpression objects and reads the optional
 * start position and occurrence count as integer literals. transform then evaluates the
 * expressions for each record and walks the remaining text one occurrence at a time.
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

public class TRInstr implements ITransformRule {
	String returntype = "Long";
	/**
	 * The 1-based start position and the occurrence count are fixed at init and both default to 1.
	 * The occurrence count is read only when a start position is also given.
	 */
	int start = 1;
	int occurance = 1;
	TRExpression arg1 = null, arg2 = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// args[0]: string;args[1]:string to search;
		// args[2]: start position, optional; args[3]: occurrence, optional
		// return the index position which begins from 1. Return 0 if no
		// match found.
		if (!((args.length >= 2) && (args.length <= 4))) {
			String argsexcp = Messages.getString(
					"Error.Transform.RuleInitialArgument", new Object[]{
							"instr", Integer.valueOf(column + 1)});

			throw new DMTransformerException(argsexcp);
		} else {
			arg2 = new TRExpression();
			try {
				String s2 = ((Token) args[1]).getRuletext();
				List<Token> localArgs;
				localArgs = DMRule.parseRuleToTokens(s2);
				arg2.initWithToken(column, localArgs, inmeta, lookupPool,
						mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			if (args.length > 2 && args[2] != null) {
				// These must be integer literals in the rule text, because Integer.parseInt runs
				// outside the try blocks and would throw NumberFormatException directly.
				start = Integer.parseInt(((Token) args[2]).getRuletext().toString());
				if (args.length > 3 && args[3] != null) {
					occurance = Integer.parseInt(((Token) args[3]).getRuletext()
							.toString());
				}
			}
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
		Object obj = arg1.doExpress(record).getValue();
		if (obj == null) {
			return (Long) null;
		}
		if (obj instanceof String) {
			Object obj2 = arg2.doExpress(record).getValue();
			String searchkey = obj2.toString();
			int count = 0;
			int index = -1;
			int findex = 0;
			// A start more than one past the end can never match, so 0 is returned before
			// substring would throw.
			if (start - 1 > obj.toString().length()) {
				return 0L;
			}
			String tmp = obj.toString().substring(start - 1,
					obj.toString().length());
			// findex tracks the match offset relative to the start position: each pass adds the
			// match index, then the key length, and cuts tmp past the match. For example, with
			// "abcabc", key "bc", start 1 and occurrence 2, the first match is at 1 and findex
			// becomes 3 after skipping the key. The second match is at 1 in "abc", so findex is 4
			// and the result is 5.
			while (true) {
				index = tmp.indexOf(searchkey);
				if (index == -1) {
					return 0L;
				}
				count++;
				findex += index;
				if (count == occurance) {
					if (start != 1) {
						return (long) (findex + start);
					} else {
						return (long) (findex + 1);
					}
				}
				findex += searchkey.length();
				tmp = tmp.substring(index + searchkey.length(), tmp.length());
			}
		} else {
			// Non-String first arguments, such as numbers, raise an error instead of being
			// converted.
			String errorString = "Transform rule 'instr' runtime exception: the return value of first argument is not String";
			throw new DMTransformerException(errorString);

		}
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1.isAggregation() || arg2.isAggregation()) {
			return true;
		}
		return false;
	}

	public void uninitialize() {
		arg1.uninitialize();
		arg2.uninitialize();
	}
}
