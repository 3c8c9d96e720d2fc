/*
 * Contract for expression keywords: oper pushes a value derived from the DepObject onto the shared
 * stack, and getExplainText describes the keyword.
 */
package com.lanmeren.trinity.dependency.keyword;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.Stack;

public interface IDepKeyword {

	public void oper(Stack<Object> stack, DepObject depobj) throws DepExecuteException;
	public String getExplainText();
	
}
