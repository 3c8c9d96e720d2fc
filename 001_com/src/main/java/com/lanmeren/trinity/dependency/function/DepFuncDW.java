/*
 * DW() evaluates to true when the depended-on item's current task status is S, E, T or W, so it
 * accepts everything D() accepts plus W, and it pushes the Boolean on the evaluation stack.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * Depend on Current Transaction - Worked
 */
public class DepFuncDW implements IDepFunc {
	/**
	 * Latest evaluated value; once oper() has run, getExplainText() prints it after a colon, as in
	 * DW():true.
	 */
	private Object result = null;
	public DepFuncDW() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("DW() only accepts no parameter");
		
	}
	
	
	public String getExplainText()
	{
		if(result == null)
			return "DW()";
		else
			return "DW():" + result.toString();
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
		// getDepTaskStatus() is read once per comparison; the default empty status gives false.
		if(depObject.getDepTaskStatus().equals("S") || depObject.getDepTaskStatus().equals("E") || depObject.getDepTaskStatus().equals("T") || depObject.getDepTaskStatus().equals("W"))
			return new Boolean(true);
		else
			return new Boolean(false);
	}
}
