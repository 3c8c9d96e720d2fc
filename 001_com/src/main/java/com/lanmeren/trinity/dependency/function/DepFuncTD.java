/*
 * Pushes the task date as a Long widened to twelve digits with a zero time part, so it lines up
 * with the yyyyMMddHHmm-style values of the other functions. The value is kept for getExplainText.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public class DepFuncTD implements IDepFunc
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
            throw new DepParseException("TD() only accepts no parameter");
    }

    public String getExplainText()
    {
        if (result == null)
            return "TD()";
        else
            return "TD():" + result.toString();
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
        int d = depObject.getDepTaskDate();
        // Multiplying by the long 10000L keeps the product from overflowing int: 20240117 becomes
        // 202401170000.
        return new Long(d * 10000L);
    }
}
