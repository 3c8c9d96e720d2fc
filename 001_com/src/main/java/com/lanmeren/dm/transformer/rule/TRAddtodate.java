/*
 * Transform rule that shifts a date by a number of years, months or days. init compiles exactly
 * three argument expressions: the date, the unit text and the amount. transform evaluates them for
 * each record. A Date input returns a Date, while a String input is parsed and reformatted with a
 * pattern that initialise derives from the first string value seen and keeps for all later
 * records. One Calendar is reused across calls.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class TRAddtodate implements ITransformRule {

	private int numberadd = 0;
	private int yearlength = 4;
	private String returntype = "Date";
	private String addfield = "";
	private String yearformat = "yyyy";
	/**
	 * Built lazily from the first String date and reused afterwards, so later strings in a
	 * different layout fail to parse and come back unchanged.
	 */
	private SimpleDateFormat sdf = null;
	private char splitter;

	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	private int column = 0;
	/**
	 * Created on the first transform call and reused, so it is shared mutable state across
	 * records.
	 */
	private Calendar cal;
	

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		column = col;
		if (args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "addtodate", column + 1);
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

		arg3 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
			arg3.initWithToken(column, localArgs, inmeta,lookupPool,mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}

	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if(cal == null) cal = new GregorianCalendar();  // avoid create object more than once

		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;

		Object obj1 = arg1.doExpress(record).getValue();
		Object obj2 = arg2.doExpress(record).getValue();
		Object obj3 = arg3.doExpress(record).getValue();

		// The unit is tested as a leading Y, then M, then D anywhere in the text, ignoring case, so
		// "yyyy" or "year" adds years and "day" adds days. Text with none of them returns the date
		// unchanged.
		addfield = obj2.toString();

		// Only a Long amount is accepted, and it is narrowed to int before being added; any other
		// type, including null, raises an error.
		if (obj3 instanceof Long) {
			numberadd = ((Long) obj3).intValue();
		} else {
			String msg = Messages.getString("Error.Transform.RuleRuntime", "addtodate", column + 1,
					"the return value of third argument is not number");
			throw new DMTransformerException(msg);
		}

		// if the first argument is not null
		if (obj1 != null) {
			if (obj1 instanceof Date) {
				cal.setTime((Date) obj1);
				if (addfield.toUpperCase().startsWith("Y")) {
					cal.add(Calendar.YEAR, numberadd);
				} else if (addfield.toUpperCase().indexOf('M') > -1) {
					cal.add(Calendar.MONTH, numberadd);
				} else if (addfield.toUpperCase().indexOf('D') > -1) {
					cal.add(Calendar.DATE, numberadd);
				}
				return cal.getTime();
			} else if (obj1 instanceof String) {
				if (sdf == null)
					initialise((String) obj1);
				try {
					cal.setTime(sdf.parse((String) obj1));
					if (addfield.toUpperCase().startsWith("Y")) {
						cal.add(Calendar.YEAR, numberadd);
					} else if (addfield.toUpperCase().indexOf('M') > -1) {
						cal.add(Calendar.MONTH, numberadd);
					} else if (addfield.toUpperCase().indexOf('D') > -1) {
						cal.add(Calendar.DATE, numberadd);
					}
					// The result is a String in the same pattern; for example, "2023-01-31" plus 1
					// month gives "2023-02-28", because Calendar clamps the day.
					return sdf.format(cal.getTime());
				} catch (ParseException e) {
					// An unparseable string is passed through unchanged rather than raising an
					// error.
					return obj1;
				}
			} else {
				String msg = Messages.getString("Error.Transform.RuleRuntime", "addtodate", column + 1,
						"the return value of first argument is not Date");
				throw new DMTransformerException(msg);
			}
		} else
			return (Date) obj1;

	}

	private void initialise(String obj) {
		// check the first argument does it have '/'andor'-'
		splitter = obj.toString().indexOf("-") > -1 ? '-' : '/';
		if (splitter == '/')
			splitter = obj.toString().indexOf("/") > -1 ? '/' : ' ';

		// instant simple formatter
		if (splitter == ' ') {
			// Without a separator, length 6 means a two-digit year, as in "230315"; every other
			// length is read as yyyyMMdd.
			if (obj.length() == 8)
				sdf = new SimpleDateFormat("yyyyMMdd");
			else if (obj.length() == 6)
				sdf = new SimpleDateFormat("yyMMdd");
			else
				sdf = new SimpleDateFormat("yyyyMMdd");
		} else // instant simple formatter
		{
			// The year width is the position of the first separator; for example, "23/03/15" gives
			// 2 and the pattern yy/MM/dd.
			yearlength = obj.indexOf(splitter + "");
			if (sdf == null) {
				// Widths outside 1 to 4 keep the earlier yearformat, "yyyy" by default.
				switch (yearlength) {
				case 1:
					yearformat = "y";
					break;
				case 2:
					yearformat = "yy";
					break;
				case 3:
					yearformat = "yyy";
					break;
				case 4:
					yearformat = "yyyy";
					break;
				}
				sdf = new SimpleDateFormat(yearformat + splitter + "MM" + splitter + "dd");
			}

		}
	}


	/**
	 * These three methods delegate to every argument, so init must have succeeded first; otherwise
	 * arg1 to arg3 are still null.
	 */
	@Override
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		arg3.setSecondPhase(b);		
	}
	
	@Override
	public boolean isAggregation(){
		if(arg1.isAggregation() || arg2.isAggregation() || arg3.isAggregation())
			return true ;
		else
			return false ;
	}
	
	public void uninitialize(){
		arg1.uninitialize();
		arg2.uninitialize();
		arg3.uninitialize();
	}
}
