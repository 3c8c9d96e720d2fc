/*
 * F() pushes true only when the depended-on item's current task status is exactly E, and false for
 * any other status, including the default empty one.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public class DepFuncF implements IDepFunc {
	/**
	 * Set by each oper() call, so one instance reports the most recent result in getExplainText();
	 * before evaluation the text is just F().
	 */
	private Object result = null;
	public DepFuncF() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("F() only accepts no parameter");		
	}
	
	public String getExplainText()
	{
		if(result == null)
			return "F()";
		else
			return "F():" + result.toString();
	}
	
	public boolean isBoolean() {		
		return true;
	}

	public boolean isNumber() {
		return false;
	}

	public void oper(Stack<Object> stack, DepObject depObject)
			throws DepExecuteException {
		Boolean b = executeBoolean(depObject);
		stack.push(b);
		result = b;
	}

	private Boolean executeBoolean(DepObject depObject)
	{
		// The comparison is case-sensitive, so e does not match.
		if(depObject.getDepTaskStatus().equals("E"))
			return new Boolean(true);
		else
			return new Boolean(false);
	}
}
