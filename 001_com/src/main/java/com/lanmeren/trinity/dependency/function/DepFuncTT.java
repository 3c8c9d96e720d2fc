/*
 * Pushes the task time alone as a Long, unscaled, and keeps it for getExplainText.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public class DepFuncTT implements IDepFunc
{
    /**
     * Null until oper runs; afterwards getExplainText appends it.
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
            throw new DepParseException("TT() only accepts no parameter");
    }

    public String getExplainText()
    {
        if (result == null)
            return "TT()";
        else
            return "TT():" + result.toString();
    }

    public boolean isBoolean()
    {
        return false;
    }

    public boolean isNumber()
    {
        return true;
    }

    public void oper(Stack<Object> stack, DepObject depObject) throws DepExecuteException
    {
        Long n = executeLong(depObject);
        stack.push(n);
        result = n;
    }

    private Long executeLong(DepObject depObject)
    {
        int d = depObject.getDepTaskTime();
        // No scaling is applied, unlike TD() and TDT(): a time of 930 stays 930, so this value is
        // not on the same scale as the date-based functions.
        return new Long(d);
    }
}
