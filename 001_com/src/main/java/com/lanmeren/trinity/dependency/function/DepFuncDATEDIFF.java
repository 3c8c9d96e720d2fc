/*
 * DATEDIFF(date, days) shifts a packed date by a number of days and pushes the result as a
 * yyyyMMddHHmm long. checkParamater() must run first, because it stores the two argument nodes
 * that oper() evaluates onto the shared stack before popping their values. Both arguments must
 * push Long values, or the casts in oper() throw ClassCastException.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * DATEDIFF(date, days)
 * Return date +/- days
 * Note: date is in format 'yyyyMMdd' or 'yyyyMMddHHmm'
 */
public class DepFuncDATEDIFF implements IDepFunc {
	/**
	 * Last computed value, shown by getExplainText(). param1 and param2 must be set by
	 * checkParamater() before getExplainText() or oper() is used.
	 */
	private Object result = null;
	protected DepNode param1 = null;
	protected DepNode param2 = null;
	public DepFuncDATEDIFF() {
		
	}
	public boolean acceptParameter() {		
		return true;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 2)
			throw new DepParseException("DATEDIFF() only accepts two parameters");
		param1 = params.get(0);
		param2 = params.get(1);

	}

	
	
	public String getExplainText()
	{
		if(result == null)
			return "DATEDIFF(" + param1.getExpain() + ", " + param2.getExpain() + ")";
		else
			return "DATEDIFF(" + param1.getExpain() + ", " + param2.getExpain() + "):" + result.toString();
	}
	
	public boolean isBoolean() {
		return false;
	}

	public boolean isNumber() {
		return true;
	}

	public void oper(Stack<Object> stack, DepObject depObject) throws DepExecuteException {
		//Parameters are evaluated from left to right, so the offset is popped first
		param1.execute(stack, depObject);
		param2.execute(stack, depObject);
		
		Object offset = stack.pop();
		Object date = stack.pop();
		
		Long n = execute((Long)date, (Long)offset);
		stack.push(n);
		
		result = n;
	}
	
	private Long execute(Long date, Long offset) throws DepExecuteException
	{
		//Values from 19000000 to 29990000 are interpreted as yyyyMMdd, otherwise as yyyyMMddHHmm
		Calendar cal1 = Calendar.getInstance();
		// The 8-digit range selects the yyyyMMdd pattern. SimpleDateFormat is lenient by default,
		// so out-of-range fields such as day 32 roll into the next month instead of raising
		// ParseException.
		if(date >= 19000000L && date <= 29990000L){
			DateFormat formatter ; 
			Date dd;  
			formatter = new SimpleDateFormat("yyyyMMdd");  
			dd = null;
			try {
				dd = formatter.parse(date.toString());
			} catch (ParseException e) {
				throw new DepExecuteException("Date value format is not 'yyyyMMdd'");  				
			}       
			cal1.setTime(dd);			
		}else{
			DateFormat formatter ; 
			Date dd;  
			formatter = new SimpleDateFormat("yyyyMMddHHmm");  
			dd = null;
			try {
				dd = formatter.parse(date.toString());
			} catch (ParseException e) {
				throw new DepExecuteException("Date value format is not 'yyyyMMddHHmm'");  				
			}       
			cal1.setTime(dd);			
		}

		// The long offset is narrowed to int; adding to DAY_OF_YEAR rolls the month and year over
		// as needed.
		int offsetDay = offset.intValue();
		cal1.add(Calendar.DAY_OF_YEAR, offsetDay);

		// Repacks as yyyyMMddHHmm even for 8-digit input: 20200228 with offset 2 becomes
		// 2020-03-01 00:00, that is, 202003010000.
		Long newd = cal1.get(Calendar.YEAR) * 100000000L + (cal1.get(Calendar.MONTH)+1) * 1000000L + cal1.get(Calendar.DAY_OF_MONTH) * 10000L + cal1.get(Calendar.HOUR_OF_DAY) * 100L + cal1.get(Calendar.MINUTE); 
		return new Long(newd);
	}
}
