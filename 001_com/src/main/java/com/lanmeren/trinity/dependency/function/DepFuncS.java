/*
 * Reports whether the current task's status is "S", as a parameterless boolean function. oper
 * pushes the Boolean onto the evaluation stack and remembers it for getExplainText.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public class DepFuncS implements IDepFunc
{
    /**
     * Null until oper runs; afterwards getExplainText appends it, as in S():false.
     */
    private Object  result  = null;

    public boolean acceptParameter()
    {
        return false;
    }

    public void checkParamater(List<DepNode> params) throws DepParseException
    {
        // Any argument at all is rejected at parse time.
        if (params.size() != 0)
            throw new DepParseException("S() only accepts no parameter");
    }

    public String getExplainText()
    {
        if (result == null)
            return "S()";
        else
            return "S():" + result.toString();
    }

    public boolean isBoolean()
    {
        return true;
    }

    public boolean isNumber()
    {
        return false;
    }

    public void oper(Stack<Object> stack, DepObject depObject) throws DepExecuteException
    {
        Boolean b = executeBoolean(depObject);
        stack.push(b);
        result = b;
    }

    private Boolean executeBoolean(DepObject depObject)
    {
        // This is an exact, case-sensitive match against "S". Any other status yields false, and
        // the status must not be null, since equals is called on it.
        if (depObject.getDepTaskStatus().equals("S"))
            return new Boolean(true);
        else
            return new Boolean(false);
    }
}
