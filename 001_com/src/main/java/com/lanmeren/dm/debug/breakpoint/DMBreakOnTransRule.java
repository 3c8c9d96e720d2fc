/*
 * A breakpoint that fires when a transformer rule, run against the current record, yields a true
 * value. triggerBreak parses the rule text with the given column metadata and evaluates the
 * expression on the record. isBreak then reduces the result to a boolean. Any parse or evaluation
 * failure is rethrown as a DMException whose message names the rule.
 */
package com.lanmeren.dm.debug.breakpoint;

import com.lanmeren.dm.core.DMException;
import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMRecord;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNode;
import com.lanmeren.dm.transformer.TRNodeBoolean;
import com.lanmeren.dm.transformer.TRParserNew;

import java.util.ArrayList;
import java.util.HashMap;

public class DMBreakOnTransRule implements IDMBreakPoint
{

    private static final long serialVersionUID = 1L;

    private String rule;

    public DMBreakOnTransRule(String rule)
    {
        this.rule = rule;
    }

    @Override
    public boolean triggerBreak(long position, DMRecord record, ArrayList<DMMetaColumn> mataColumn) throws DMException
    {
        // With no record there is nothing to evaluate, so no break happens.
        if (record == null)
            return false;
        try
        {
            // The rule is parsed again on every call, so each record checked pays the parse cost.
            TRExpression expr = TRParserNew.parse(-1, this.rule, mataColumn, null, null,new HashMap<>());
            TRNode node = expr.doExpress(record);
            return isBreak(node);
        }
        catch (Exception ex)
        {
            String message = "Error in evaluation rule " + this.rule + ". ";
            // A null or empty metadata list is noted in the message as a likely cause of the
            // failure.
            if (mataColumn == null || mataColumn.isEmpty())
            {
                message += " Unable to get column information! ";
            }
            throw new DMException(message, ex);
        }
    }

    /**
     * Unwraps a TRNode to its value, then accepts a Boolean, a TRNodeBoolean or a String. A string
     * counts as true only when it lowercases to true: "TRUE" breaks, but "yes" or "1" does not.
     * Null and every other type give false.
     */
    private boolean isBreak(Object ret) throws DMTransformerException
    {
        if (ret instanceof TRNode)
        {
            ret = ((TRNode) ret).getValue();
        }
        // if result is null, return false
        if (ret == null)
        {
            return false;
        }

        if (ret instanceof Boolean)
        {
            return (Boolean)ret;
        }

        if (ret instanceof TRNodeBoolean)
        {
            return ((TRNodeBoolean)ret).getBoolean();
        }
        // support String value ("TRUE" is true, other value is false)
        if (ret instanceof String)
        {
            return ((String) ret).toLowerCase().equals("true");
        }
        return false;
    }


    @Override
    public String toString()
    {
        return "DMBreakOnTransRule [" + this.rule + "]";
    }

    @Override
    public boolean equals(Object that)
    {
        // Equal when the rule strings are identical, so rules that differ only in spacing or case
        // count as distinct.
        if (!(that instanceof DMBreakOnTransRule))
            return false;
        else
            return rule.equals(((DMBreakOnTransRule) that).rule);
    }

}
