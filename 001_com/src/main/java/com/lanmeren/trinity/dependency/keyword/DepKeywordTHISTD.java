/*
 * Works like THIS but takes getThisTaskDate. The int is widened to long before the multiply by
 * 10000, so the product cannot overflow int. The result is kept for getExplainText.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordTHISTD
	implements IDepKeyword 
{

	private Object result = null;

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		int d = depobj.getThisTaskDate();
		Long n = new Long(((long)d)*10000L);
		stack.push(n);

		result = n;
	}

	public String getExplainText(){
		if(result == null){
			return "THISTD";
		}
		else{
			return "THISTD:"+result.toString();

		}
	}
}
