/*
 * D() evaluates to true when the depended-on item's current task status is S, E or T, and to false
 * otherwise, pushing a Boolean on the evaluation stack.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * Depend on Currently Processing Transaction
 *
 */
public class DepFuncD implements IDepFunc {

	/**
	 * Holds the value of the latest oper() call so getExplainText() can append it; it stays null
	 * until the function is evaluated.
	 */
	private Object result = null;
	public DepFuncD() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("D() only accepts no parameter");		
	}
	
	
	public String getExplainText()
	{
		if(result == null)
			return "D()";
		else
			return "D():" + result.toString();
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
		// The status defaults to the empty string in DepObject, which matches none of the codes
		// and yields false.
		if(depObject.getDepTaskStatus().equals("S") || depObject.getDepTaskStatus().equals("E") || depObject.getDepTaskStatus().equals("T"))
			return new Boolean(true);
		else
			return new Boolean(false);
	}
}
