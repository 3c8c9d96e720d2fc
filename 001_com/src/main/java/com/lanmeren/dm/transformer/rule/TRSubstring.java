/*
 * Implements substring(text, start[, length]) with a 1-based start and a character count. init
 * compiles two or three argument expressions. transform evaluates them for each record, checks the
 * start and length, and returns the matching slice of the first argument's text. It returns null
 * when the requested span runs past the end, and an empty string when the text itself is null. A
 * start or length that is not positive fails the record with a DMTransformerException.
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

/*
 * implementing two or three arguments substring function of sql.
 * 
 */
public class TRSubstring implements ITransformRule
{
	private int start_idx = 0;	// start from index 0 in Java
	/**
	 * Character count; with no third argument it is recomputed for each record as the rest of the
	 * text.
	 */
	private int len = -1;
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;

    public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
    		Map<String, TRNodeObject> mapVariable) throws DMTransformerException 	{
        column = col;
		
		if (args.length != 2 && args.length != 3) {	// 2 or 3 arguments
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "substring", column + 1);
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
    	
    	arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
    	
    	if (args.length == 3) {
			arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
    	}
    }

	public Object transform(IDMRecord record) throws DMTransformerException {
		Object obj1 = null;
		Object obj2 = null;
		Object obj3 = null;
		String data = null;
		String newdata = null;

		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		obj1 = arg1.doExpress(record).getValue();

		obj2 = arg2.doExpress(record).getValue();

		// Start and length are only checked when there is text, so a null text returns '' even
		// with a start of 0.
		if (obj1 != null) {
			data = obj1.toString();

			// Numeric starts are truncated by intValue, so 2.9 counts as 2.
			if (obj2 instanceof Long || obj2 instanceof Integer || obj2 instanceof Double) {
				start_idx = ((Number) obj2).intValue();
			} else {
				// An unparseable start is rejected below, as a start of 0 is.
				try {
					start_idx = Integer.parseInt(obj2.toString());
				} catch (NumberFormatException e) {
					start_idx = 0;
				}
			}

			if (start_idx <= 0) {
				String msg = "Transform rule 'substring' initial exception: the start of argument is must > 0";
				throw new DMTransformerException(msg);
			}
			start_idx--;	// Make it index in Java

			// The length is evaluated only after the start has passed its check, so a bad start is
			// reported first.
			if (arg3 != null) {
				obj3 = arg3.doExpress(record).getValue();
				if (obj3 instanceof Long || obj3 instanceof Integer || obj3 instanceof Double) {
					len = ((Number)obj3).intValue();
				}
				else	{
				    try {
					    len = Integer.parseInt(obj3.toString());
				    }catch (NumberFormatException e) {
				    }
				}
				// A zero or negative length is an error, not an empty result.
				if (len <= 0) {
					String msg = "Transform rule 'substring' initial exception: the Length of argument is must > 0";
					throw new DMTransformerException(msg);
				}
			} else {
				// Without a length the slice runs to the end: substring('abcdef', 3) gives len 4
				// and returns 'cdef'.
				len = data.length() - start_idx;
			}
			
			// The span must end inside the text. substring('abcdef', 3, 2) returns 'cd', while
			// substring('abcdef', 5, 3) would need index 7 of 6 and returns null. A start one past
			// the end with no length, such as 7 on 'abcdef', gives len 0 and returns ''.
			if (start_idx <= data.length() && start_idx+len <= data.length()) {
				try {
					int end_idx = start_idx + len;
					newdata = data.substring(start_idx, end_idx);
				} catch (RuntimeException e) {
					String msg = "Data='" + data + "'";
					throw new DMTransformerException(msg, e);
				}
			}
			else
				newdata = null;
		} else {
			newdata = "";
		}
		
		return newdata;
	}

    public String getReturnType() 
    {
    	return "String";
    }
    
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1.isAggregation()) return true;
		if (arg2.isAggregation()) return true;
		if (arg3 != null && arg3.isAggregation()) return true;
		return false;
	}

	public void uninitialize() {
		if (arg1 != null) arg1.uninitialize();
		if (arg2 != null) arg2.uninitialize();   
		if (arg3 != null) arg3.uninitialize();
	}

}
