/*
 * Contract for dependency-expression functions. checkParamater validates and stores argument nodes
 * at parse time, oper pushes one result onto the shared stack, and isBoolean and isNumber declare
 * that result's type.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public interface IDepFunc
{
    public boolean acceptParameter();

    public void checkParamater(List<DepNode> params) throws DepParseException;

    public void oper(Stack<Object> stack, DepObject depObject) throws DepExecuteException;

    public String getExplainText();

    public boolean isBoolean();

    public boolean isNumber();

}
