/*
 * Works like THISTDT, but the date part comes from getThisTxDate while the time still comes from
 * getThisTaskTime; for example 3 and 45 give 30045. The pushed value is kept for getExplainText.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordTHISTXDT
	implements IDepKeyword 
{
	private Object result = null;

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		int d = depobj.getThisTxDate();
		int t = depobj.getThisTaskTime();
		Long n = new Long(((long)d)*10000L+(long)t);
		stack.push(n);

		result = n;
	}

	public String getExplainText(){
		if(result == null){
			return "THISTXDT";
		}
		else{
			return "THISTXDT:"+result.toString();

		}
	}
}
