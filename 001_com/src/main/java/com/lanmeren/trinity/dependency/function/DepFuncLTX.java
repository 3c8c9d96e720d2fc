/*
 * LTX() pushes the depended-on item's last transaction date as a Long in yyyyMMddHHmm form with a
 * zero time part. Unlike LTD(), it reads the transaction date rather than the task date.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

/**
 * LTX() return an integer
 * Get the last transaction's date
 *
 */
public class DepFuncLTX implements IDepFunc {

	/**
	 * Latest pushed value, shown by getExplainText().
	 */
	private Object result = null;
	public DepFuncLTX() {
		
	}

	public boolean acceptParameter() {		
		return false;
	}

	public void checkParamater(List<DepNode> params) throws DepParseException {
		if(params.size() != 0)
			throw new DepParseException("LTX() only accepts no parameter");		
	}
	
	public String getExplainText()
	{
		if(result == null)
			return "LTX()";
		else
			return "LTX():" + result.toString();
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
		// getDepLastTxDate() falls back to depTxDate while no last transaction date is set.
		// Widening to long before multiplying keeps 20200315 from overflowing; it becomes
		// 202003150000.
		int d = depObject.getDepLastTxDate();
		return new Long(((long)d) * 10000L);
	}
}
