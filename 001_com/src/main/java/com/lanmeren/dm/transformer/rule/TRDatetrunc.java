/*
 * Truncates a date value to a chosen unit and returns it as text. init builds up to four
 * expressions: the value, the input pattern for text values, the unit code, and an optional output
 * pattern. The last three are evaluated once with no record, so they must be constant. transform
 * turns the value into a Calendar, zeroes every field below the unit and formats the result; a
 * null value or empty text is mapped to the epoch instant instead. The argument expressions also
 * receive the phase switch, the aggregation query and the release call.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class TRDatetrunc implements ITransformRule {

	private String returntype = "String"; //$NON-NLS-1$
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private TRExpression arg4 = null;
	
	/**
	 * Parses text values; replaced in init by the second argument's pattern.
	 */
	private SimpleDateFormat inputDateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
	/**
	 * Output pattern used when no fourth argument is given, keeping milliseconds.
	 */
	private SimpleDateFormat outputDateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
	/**
	 * Rebuilt on every transform call, so no calendar state carries over between records.
	 */
	private Calendar tmpCal = null;
	
	private String format = ""; //$NON-NLS-1$
	
	private int column = 0;
	/**
	 * Instant zero, returned formatted in place of a null or empty value and rendered in the JVM's
	 * default time zone.
	 */
	private Date dt_null = new Date(0);

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, 
			Map<String, Map<String, String>> lookupPool, 
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		// Three or four arguments are accepted.
		if (args.length < 3 || args.length > 4) {
			String msg = Messages
					.getString("Error.Transform.RuleInitialArgument", //$NON-NLS-1$
							"datetrunc", column + 1); //$NON-NLS-1$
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
			// Evaluated without a record. A pattern that SimpleDateFormat rejects throws
			// IllegalArgumentException, which becomes an init error.
			Object obj = arg2.doExpress(null).getValue();
			String fmt = obj.toString();
			try {
				inputDateFormat = new SimpleDateFormat(fmt);		
			}
			catch (IllegalArgumentException e) {
				throw new DMTransformerException("Transform rule 'todate' init exception: the date format is not correct '" + args[1] + "'");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		arg3 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
			arg3.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
			Object obj = arg3.doExpress(null).getValue();
			format = obj.toString();
			try {
				// Only the six unit codes YY, MM, DD, HH, MI and SS pass. The error thrown here is
				// caught by the outer handler and rethrown with the same message.
				if (!format.equals("YY") && !format.equals("MM") && !format.equals("DD") 
						&& !format.equals("HH") && !format.equals("MI") && !format.equals("SS"))
					throw new DMTransformerException("Transform rule 'datetrunc' init exception: the format is not correct");
			}
			catch (IllegalArgumentException e) {
				throw new DMTransformerException("Transform rule 'datetrunc' init exception: the output date format is not correct");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length == 4) {
			arg4 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[3]).getRuletext());
				arg4.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
				Object obj = arg4.doExpress(null).getValue();
				String fmt = obj.toString();
				try {
					// Replaces the default output pattern.
					outputDateFormat = new SimpleDateFormat(fmt);		
				}
				catch (IllegalArgumentException e) {
					throw new DMTransformerException("Transform rule 'datetrunc' init exception: the output date format is not correct");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
			
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj = arg1.doExpress(record).getValue();
		// A null value produces the formatted epoch instead of an error.
		if (obj == null) {
			tmpCal = new GregorianCalendar();
			tmpCal.setTime(dt_null);
			return outputDateFormat.format(tmpCal.getTime());
		}
		else if (obj instanceof java.util.Date) {
			tmpCal = new GregorianCalendar();
			tmpCal.setTime((Date)obj);
		}
		else if (obj instanceof String) {
			// Empty text is handled like null.
			if (((String)obj).equals("")) {
				tmpCal = new GregorianCalendar();
				tmpCal.setTime(dt_null);
				return outputDateFormat.format(tmpCal.getTime());
			}
			
			try {
				tmpCal = new GregorianCalendar();
				// Text must match the input pattern, and parse failures are reported as not a
				// Date.
				tmpCal.setTime(inputDateFormat.parse(obj.toString()));
			} 
			catch (Exception e) {
				String msg = "Transform rule 'datetrunc' runtime exception: the return value of first argument is not Date"; //$NON-NLS-1$
				throw new DMTransformerException(msg);
			}
		}
		else {
			String msg = "Transform rule 'datetrunc' runtime exception: the return value of first argument is not Date"; //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		
		// Each unit zeroes every smaller field. MI turns 14:37:52.815 into 14:37:00.000, DD
		// additionally zeroes the hour and minute, and YY also resets the month to January and the
		// day to 1.
		if (format.equals("YY")) {
			tmpCal.set(Calendar.MONTH, 0);
			tmpCal.set(Calendar.DATE, 1);
			tmpCal.set(Calendar.HOUR_OF_DAY, 0);
			tmpCal.set(Calendar.MINUTE, 0);	
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);			
		}
		else if (format.equals("MM")) {
			tmpCal.set(Calendar.DATE, 1);
			tmpCal.set(Calendar.HOUR_OF_DAY, 0);
			tmpCal.set(Calendar.MINUTE, 0);	
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);			
		}
		else if (format.equals("DD")) {
			tmpCal.set(Calendar.HOUR_OF_DAY, 0);
			tmpCal.set(Calendar.MINUTE, 0);	
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);	
		}
		else if (format.equals("HH")) {
			tmpCal.set(Calendar.MINUTE, 0);	
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);			
		}
		else if (format.equals("MI")) {
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);			
		}
		else if (format.equals("SS")) {
			tmpCal.set(Calendar.MILLISECOND, 0);			
		}
		
		// If the output pattern shows fewer fields than the unit keeps, the zeroed fields simply
		// do not appear.
		return outputDateFormat.format(tmpCal.getTime());
	}

	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null)
			arg3.setSecondPhase(b);
		if (arg4 != null)
			arg4.setSecondPhase(b);
	}

	/**
	 * True when any argument expression aggregates.
	 */
	public boolean isAggregation() {
		if (arg1.isAggregation())
			return true;
		if (arg2.isAggregation())
			return true;
		if (arg3 != null && arg3.isAggregation())
			return true;
		if (arg4 != null && arg4.isAggregation())
			return true;
		return false;
	}
  
	public void uninitialize() {
	    arg1.uninitialize();
	    arg2.uninitialize();
	    if (arg3 != null)
	    	arg3.uninitialize();
	    if (arg4 != null)
	    	arg4.uninitialize();
	}
	
}
