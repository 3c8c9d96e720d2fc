/*
 * Pushes the task date and task time combined into one twelve-digit Long, with the date in the
 * upper digits. The value is kept for getExplainText.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.util.List;
import java.util.Stack;

public class DepFuncTDT implements IDepFunc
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
            throw new DepParseException("TDT() only accepts no parameter");
    }

    public String getExplainText()
    {
        if (result == null)
            return "TDT()";
        else
            return "TDT():" + result.toString();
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
        int t = depObject.getDepTaskTime();
        // The long multiply avoids int overflow, and the time fills the low four digits: date
        // 20240117 and time 930 give 202401170930. The time must stay below 10000 or it spills
        // into the day.
        return new Long(d * 10000L + t);
    }
}
