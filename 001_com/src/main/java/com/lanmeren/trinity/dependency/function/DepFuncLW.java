/*
 * LW() pushes true when the depended-on item's last task status is W, and false otherwise. Through
 * getDepLastTaskStatus(), an item with no last status set is judged by its current status.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * Depend on Last Transaction - Worked
 */
public class DepFuncLW implements IDepFunc {
	/**
	 * Latest evaluated value, appended by getExplainText() after a colon.
	 */
	private Object result = null;
	public DepFuncLW() {
		
	}
	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LW() only accepts no parameter");
		
	}
	
	
	public String getExplainText()
	{
		if(result == null)
			return "LW()";
		else
			return "LW():" + result.toString();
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
		// Only W matches; unlike DW(), the statuses S, E and T give false here.
		if(depObject.getDepLastTaskStatus().equals("W"))
			return new Boolean(true);
		else
			return new Boolean(false);
	}
}
