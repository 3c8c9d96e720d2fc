/*
 * LTXDT() pushes one yyyyMMddHHmm Long built from two different sources: the depended-on item's
 * last transaction date and its last task time.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * LTXDT() return an integer
 * Get the last transaction's date combined with the last task's time
 *
 */
public class DepFuncLTXDT implements IDepFunc {

	/**
	 * Latest pushed value, shown by getExplainText().
	 */
	private Object result = null;
	public DepFuncLTXDT() {
		
	}

	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LTXDT() only accepts no parameter");		
	}
	
	public String getExplainText()
	{
		if(result == null)
			return "LTXDT()";
		else
			return "LTXDT():" + result.toString();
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
		int d = depObject.getDepLastTxDate();
		int t = depObject.getDepLastTaskTime();
		// Transaction date 20200315 with task time 930 (HHmm) gives 202003150930. Each getter
		// falls back separately to the current transaction date or current task time when its last
		// value is unset.
		return new Long(((long)d) * 10000L + ((long)t));
	}
}
