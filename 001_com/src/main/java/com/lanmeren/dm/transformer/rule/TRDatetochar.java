/*
 * Formats a date value as text. The first argument is evaluated per record: a Date is formatted
 * directly, and a String is first parsed with the input pattern and then reformatted. The second
 * argument gives the input pattern and, when there is no third argument, the output pattern too.
 * Both patterns are evaluated once in init with no record, so they cannot depend on record data.
 * setSecondPhase, isAggregation and uninitialize are passed on to every argument expression that
 * was built.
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

public class TRDatetochar implements ITransformRule {
	private String returntype = "String"; //$NON-NLS-1$
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;

	private TRExpression arg3 = null;
	
	/**
	 * Replaced in init by the pattern from the second argument.
	 */
	private SimpleDateFormat inputDateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
	/**
	 * Set in init from the second argument, or from the third when three are given.
	 */
	private SimpleDateFormat outputDateFormat = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, 
			Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) 
	throws DMTransformerException {
		column = col;
		// Accepts two or three arguments.
		if (args.length < 2 || args.length > 3) {
			String msg = Messages.getString(
					"Error.Transform.RuleInitialArgument", "datetochr", column + 1); //$NON-NLS-1$ //$NON-NLS-2$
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
		
		arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
			// Evaluated with a null record, so the pattern has to come from a constant expression.
			Object obj = arg2.doExpress(null).getValue();
			String fmt = obj.toString();
			inputDateFormat = new SimpleDateFormat(fmt);
			
			if (args.length == 2)
				outputDateFormat = new SimpleDateFormat(fmt);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length == 3) {
			arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			// The third argument sets a separate output pattern; for example, input pattern HHmm
			// with output pattern HH:mm turns the text 0930 into 09:30.
			Object obj = arg3.doExpress(null).getValue();
			String fmt = obj.toString();
			outputDateFormat = new SimpleDateFormat(fmt);
		}		
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// A null source column yields null without evaluating any argument.
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj = arg1.doExpress(record).getValue();
		if (obj instanceof java.util.Date)
			return outputDateFormat.format(obj);

		String msg;

		if (obj instanceof String) {

			// Text that does not match the input pattern is reported as not a Date.
			try {
				return outputDateFormat.format(inputDateFormat
						.parse((String) obj));
			} catch (Exception e) {
				msg = "Transform rule 'datetochar' runtime exception: the return value of first argument is not Date"; //$NON-NLS-1$				
				throw new DMTransformerException(msg);
			}
		}

		// Any other value type, including null, is rejected.
		msg = "Transform rule 'datetochar' runtime exception: the return value of first argument is not Date"; //$NON-NLS-1$
		throw new DMTransformerException(msg);
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
	}

	/**
	 * The rule aggregates when any of its argument expressions does.
	 */
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		if (arg2.isAggregation())
			return true;
		if (arg3 != null && arg3.isAggregation())
			return true;
		return false;
	}
  
	public void uninitialize() {
	    arg1.uninitialize();
	    arg2.uninitialize();
	    if (arg3 != null)
	    	arg3.uninitialize();
	}
}
