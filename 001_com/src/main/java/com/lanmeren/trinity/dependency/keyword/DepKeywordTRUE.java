/*
 * Counterpart of FALSE: each oper call pushes Boolean true onto the stack, ignoring the DepObject,
 * and the keyword explains itself as TRUE.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordTRUE
	implements IDepKeyword 
{

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		stack.push(new Boolean(true));

	}
	public String getExplainText(){
		return "TRUE";
	}

}
