/*
 * LTT() pushes the depended-on item's last task time alone as a Long, with no date part; for
 * example, HHmm 14:30 gives 1430.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * LTT() return an integer
 * Get the last task's running time
 *
 */
public class DepFuncLTT implements IDepFunc {

	/**
	 * Latest pushed value, shown by getExplainText().
	 */
	private Object result = null;
	public DepFuncLTT() {
		
	}

	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LTT() only accepts no parameter");		
	}

	public String getExplainText()
	{
		if(result == null)
			return "LTT()";
		else
			return "LTT():" + result.toString();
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
		// getDepLastTaskTime() returns the current task time while no last time is set. A value
		// with a date part, such as the result of LTDT(), is not comparable with this one.
		int d = depObject.getDepLastTaskTime();
		return new Long((long)d);
	}
}
