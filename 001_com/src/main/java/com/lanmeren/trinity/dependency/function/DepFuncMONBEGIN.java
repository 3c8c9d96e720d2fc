/*
 * MONBEGIN(date, months) moves a packed date by a number of months and pushes the first day of the
 * resulting month as a yyyyMMddHHmm Long with a zero time. checkParamater() must run before oper()
 * or getExplainText(), since it stores the two argument nodes. oper() evaluates both nodes onto
 * the shared stack, pops their values and pushes one result; both must be Long values, or the
 * casts throw ClassCastException.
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
 * MONBEGIN(date, months)
 * Return the first day of the month of date +/- months
 * Note: date is in format 'yyyyMMdd' or 'yyyyMMddHHmm'
 */
public class DepFuncMONBEGIN implements IDepFunc {
	private Object result = null;
	protected DepNode param1 = null;
	protected DepNode param2 = null;
	public DepFuncMONBEGIN() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 2)
			throw new DepParseException("MONBEGIN() only accepts two parameters");
		param1 = params.get(0);
		param2 = params.get(1);

	}

	
	
	public String getExplainText()
	{
		if(result == null)
			return "MONBEGIN(" + param1.getExpain() + ", " + param2.getExpain() + ")";
		else
			return "MONBEGIN(" + param1.getExpain() + ", " + param2.getExpain() + "):" + result.toString();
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
		Calendar cal1 = Calendar.getInstance();
		// Values in the 8-digit range parse as yyyyMMdd and others as yyyyMMddHHmm. Results of
		// MONBEGIN or DATEDIFF have 12 digits, so they take the second branch when nested.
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

		int offsetDay = offset.intValue();
		// Adding months first and setting day 1 afterwards makes clamping harmless: 20200131 plus
		// 1 month clamps to 2020-02-29, then becomes 2020-02-01. A negative offset moves
		// backwards.
		cal1.add(Calendar.MONTH, offsetDay);
		cal1.set(Calendar.DAY_OF_MONTH, 1);
		
		
		
		// Hour and minute are left out, so the example above yields 202002010000.
		Long newd = cal1.get(Calendar.YEAR) * 100000000L + (cal1.get(Calendar.MONTH)+1) * 1000000L + cal1.get(Calendar.DAY_OF_MONTH) * 10000L; 
		return new Long(newd);
	}
}
