/*
 * LS() pushes true when the depended-on item's last task status is S. The status comes from
 * getDepLastTaskStatus(), which returns the current status while no last status is set, so without
 * a previous run LS() tests the current one.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * Depend on Last Transaction - Success
 */
public class DepFuncLS implements IDepFunc {
	/**
	 * Latest evaluated value, appended by getExplainText() as LS():true or LS():false.
	 */
	private Object result = null;
	public DepFuncLS() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LS() only accepts no parameter");		
	}
	
	public String getExplainText()
	{
		if(result == null)
			return "LS()";
		else
			return "LS():" + result.toString();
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
		// equals is case-sensitive, so only S matches.
		if(depObject.getDepLastTaskStatus().equals("S"))
			return new Boolean(true);
		else
			return new Boolean(false);
	}
}
