/*
 * Finds the Saturday of the week lying a given number of weeks from a date, as a two-argument
 * expression function. checkParamater keeps the date node and the week-offset node. oper evaluates
 * them onto the shared stack, pops the offset and then the date, and pushes the result as a Long
 * in yyyyMMdd0000 form, also kept for getExplainText. checkParamater must have set both nodes
 * before oper or getExplainText runs.
 */
package com.lanmeren.trinity.dependency.function;

import com.lanmeren.trinity.dependency.DepExecuteException;
import com.lanmeren.trinity.dependency.DepParseException;
import com.lanmeren.trinity.dependency.expression.DepNode;
import com.lanmeren.trinity.dependency.expression.DepObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class DepFuncWEEKEND implements IDepFunc
{
    /**
     * Last value pushed by oper; null until the first evaluation.
     */
    private Object  result  = null;

    protected DepNode param1 = null;
    protected DepNode param2 = null;

    public boolean acceptParameter()
    {
        return false;
    }

    public void checkParamater(List<DepNode> params) throws DepParseException
    {
        if (params.size() != 2)
            throw new DepParseException("WEEKEND() only accepts two parameters");
        // Any count other than two is rejected before either node is stored.
        param1 = params.get(0);
        param2 = params.get(1);
    }

    public String getExplainText()
    {
        if (result == null)
            return "WEEKEND(" + param1.getExpain() + ", " + param2.getExpain() + ")";
        else
            return "WEEKEND(" + param1.getExpain() + ", " + param2.getExpain() + "):" + result.toString();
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
        param1.execute(stack, depObject);
        param2.execute(stack, depObject);

        // The second parameter was pushed last, so it is popped first; both must be Long values.
        Object offset = stack.pop();
        Object date = stack.pop();

        Long n = execute((Long) date, (Long) offset);
        stack.push(n);
        result = n;
    }

    private Long execute(Long date, Long offset) throws DepExecuteException
    {
        Calendar cal1 = Calendar.getInstance();

        // Eight-digit values in this range parse as yyyyMMdd. Other values, such as TDT()'s
        // 202401170930, parse as yyyyMMddHHmm, and a parse failure becomes a DepExecuteException.
        if (date >= 19000000 && date <= 29990000)
        {
            DateFormat formatter;
            formatter = new SimpleDateFormat("yyyyMMdd");
            Date dd = null;
            try
            {
                dd = formatter.parse(date.toString());
            }
            catch (ParseException e)
            {
                throw new DepExecuteException("Date value format is not 'yyyyMMdd'");
            }
            cal1.setTime(dd);
        }
        else
        {
            DateFormat formatter;
            formatter = new SimpleDateFormat("yyyyMMddHHmm");
            Date dd = null;
            try
            {
                dd = formatter.parse(date.toString());
            }
            catch (ParseException e)
            {
                throw new DepExecuteException("Date value format is not 'yyyyMMddHHmm'");
            }
            cal1.setTime(dd);
        }

        // Adding whole weeks keeps the weekday. Which Saturday is
        // chosen follows the default locale's first day of week. With Sunday first, 20240117 and
        // offset 1 give 20240124, then 20240127.
        int offsetDay = offset.intValue();
        // offset week
        cal1.add(Calendar.WEEK_OF_YEAR, offsetDay);
        // week end
        cal1.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

        // Only year, month and day are packed, so any input hour and minute are dropped:
        // 2024-01-27 becomes 202401270000.
        Long newd = cal1.get(Calendar.YEAR) * 100000000L + (cal1.get(Calendar.MONTH) + 1) * 1000000L + cal1.get(Calendar.DATE) * 10000L;
        return new Long(newd.longValue());
    }
}
