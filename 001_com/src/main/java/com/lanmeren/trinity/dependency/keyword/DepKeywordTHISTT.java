/*
 * Pushes getThisTaskTime unchanged as a Long, with no date part. getExplainText reports
 * THISTT:value after the first oper call and plain THISTT before it.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordTHISTT
	implements IDepKeyword 
{

	private Object result = null;

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		int d = depobj.getThisTaskTime();
		Long n = new Long(d);
		stack.push(n);

		result = n;
	}

	public String getExplainText(){
		if(result == null){
			return "THISTT";
		}
		else{
			return "THISTT:"+result.toString();

		}
	}
}
