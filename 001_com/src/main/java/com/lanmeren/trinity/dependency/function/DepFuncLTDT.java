/*
 * LTDT() pushes the depended-on item's last task date and time packed into one yyyyMMddHHmm Long,
 * the same layout DepObject uses for its combined date-time fields.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * LTDT() return an integer
 * Get the last task's running date and time
 *
 */
public class DepFuncLTDT implements IDepFunc {

	/**
	 * Latest pushed value, shown by getExplainText().
	 */
	private Object result = null;
	public DepFuncLTDT() {
		
	}

	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LTDT() only accepts no parameter");		
	}

	public String getExplainText()
	{
		if(result == null)
			return "LTDT()";
		else
			return "LTDT():" + result.toString();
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
		int t = depObject.getDepLastTaskTime();
		// Date 20200315 and time 1430 give 202003151430. Each getter falls back to the current
		// task value on its own, so an unset last time pairs with the current task time.
		return new Long(((long)d) * 10000L + ((long)t));
	}
}
