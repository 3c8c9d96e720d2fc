/*
 * Pushes the DepObject's getThisTxDate value times 10000 as a Long, so the low four digits are
 * zero. The value is also stored, so getExplainText reports the most recently pushed number.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordTHIS
	implements IDepKeyword 
{

	private Object result = null;

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		int d = depobj.getThisTxDate();
		Long n = new Long(((long)d)*10000L);
		stack.push(n);

		result = n;
	}

	public String getExplainText(){
		if(result == null){
			return "THIS";
		}
		else{
			return "THIS:"+result.toString();

		}
	}
}
