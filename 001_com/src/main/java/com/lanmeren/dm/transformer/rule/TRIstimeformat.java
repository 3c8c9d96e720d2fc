/*
 * Implements the istimeformat rule, which tests whether an argument's text is exactly a time in a
 * given pattern. init parses the value expression and an optional pattern expression, evaluates
 * the pattern once, and builds the SimpleDateFormat that transform reuses for every record.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TRIstimeformat implements ITransformRule
{
	private String returntype = "Boolean";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	
	private String format = null;
	private SimpleDateFormat dateFormat = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// One or two arguments are accepted: the value and an optional pattern. Any other count is
		// rejected.
		if (args.length < 1 || args.length > 2)
		{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "istimeformat", (column + 1));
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
		
		//Get date format
		if(args.length == 2)
		{
			arg2 = new TRExpression();
			try{
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
				arg2.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
				// The pattern is evaluated once with no record, so it stays fixed for the life of
				// the rule. Any failure here, including a null result, is rethrown as a
				// DMTransformerException.
				Object obj = arg2.doExpress(null).getValue();
				
				format = obj.toString();
			} catch (Exception e) {
				throw new DMTransformerException(e.getMessage());
			}
		}else
		{
			// Without a pattern argument, the default is 24-hour hours, minutes and seconds.
			format = "HH:mm:ss";
		}
		
		dateFormat = new SimpleDateFormat(format);	
	}

	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		if(ITransformRule.isRecordCulmnNull(column, record))
		{
			return null;
		}
		Object obj = arg1.doExpress(record).getValue();
		
		if (obj == null)
			return Boolean.FALSE;
		
		//return true if its a valid date
		String format_source = obj.toString();
		
		try{
			// parse can stop before the end of the text and is lenient by default, so validity is
			// decided by formatting the parsed date back and comparing the two strings.
			Date d = dateFormat.parse(format_source);
			String format_issue = dateFormat.format(d);
			
			// Only an exact round trip counts. With HH:mm:ss, "09:05:00" gives true, but "9:05:00"
			// reformats as "09:05:00", "25:00:00" rolls over to "01:00:00", and "10:00:00x"
			// becomes "10:00:00", so all three give false.
			if(format_issue.equals(format_source))
			{
				 return Boolean.TRUE;
			}else
			{
				 return Boolean.FALSE;
			}	
		} catch (Exception e) {
			// Text that the pattern cannot parse yields false instead of an error.
			return Boolean.FALSE;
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
