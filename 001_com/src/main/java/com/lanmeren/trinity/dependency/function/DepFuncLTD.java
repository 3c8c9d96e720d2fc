/*
 * LTD() pushes the depended-on item's last task date as a Long in yyyyMMddHHmm form with the time
 * part zero, so it compares directly with LTDT() and DATEDIFF() results.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * LTD() return an integer
 * Get the last task's running date
 *
 */
public class DepFuncLTD implements IDepFunc {

	private Object result = null;
	public DepFuncLTD() {
		
	}

	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LTD() only accepts no parameter");		
	}

	public String getExplainText()
	{
		if(result == null)
			return "LTD()";
		else
			return "LTD():" + result.toString();
	}
	
	public boolean isBoolean() {		
		return false;
	}

	public boolean isNumber() {
		return true;
	}

	public void oper(Stack<Object> stack, DepObject depObject) throws DepExecuteException {
		Long n = executeLong(depObject);
		stack.push(n);
		result = n;
	}
	
	private Long executeLong(DepObject depObject)
	{
		int d = depObject.getDepLastTaskDate();
		// The int is widened before multiplying to avoid int overflow, so 20200315 becomes
		// 202003150000. If no last date is set, getDepLastTaskDate() supplies the current task
		// date.
		return new Long(((long)d) * 10000L);
	}
}
