/*
 * Pushes Boolean false onto the evaluation stack, ignoring the DepObject. Its explain text is
 * always the constant FALSE.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public class DepKeywordFALSE
	implements IDepKeyword 
{

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException{
		stack.push(new Boolean(false));
	}

	public String getExplainText(){
		return "FALSE";
	}
}
