/*
 * Returns the least of several argument values for a record. init compiles each argument into a
 * TRExpression and keeps them in order in contentList. transform evaluates them in that order, and
 * the first non-null value decides how the rest are compared: as Long, as Double, or otherwise as
 * strings. Later values that cannot be read in that mode are skipped instead of failing the
 * record.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.util.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TRSmallest implements ITransformRule
{
	private String returntype="Var";
	private List<TRExpression> contentList = new ArrayList<TRExpression>();
	private int column = 0;

	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		column=col;
		// Zero arguments is rejected; a single argument simply returns its own value.
		if (args.length <1) {	// at least 1 arguments
			String msg=Messages.getString("Error.Transform.RuleInitialArgument","smallest",column+1);
			throw new DMTransformerException(msg);
		}

		for (int i = 0; i < args.length; i++) { 
			TRExpression arg1 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[i]).getRuletext());
				arg1.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
				contentList.add(arg1);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
	}
	
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		TRExpression arg;
		Object obj = null;
		Object smallest = null;
		int datatype = 0;   //0: string 1: long, 2, double
		
		if (ITransformRule.isRecordCulmnNull(column,record)) return null;
		
		Iterator<TRExpression> iterator=contentList.iterator();
		while (iterator.hasNext()) {
        	arg = iterator.next();
        	// Until a non-null value is seen, each evaluated value takes this first slot, so
        	// leading nulls are passed over; the first non-null value's type fixes datatype for
        	// the rest.
        	if (smallest == null) {
                smallest = arg.doExpress(record).getValue();
                if (smallest instanceof Long)
                	datatype = 1;  
                else if(smallest instanceof Double)
                	datatype = 2;
                else datatype = 0;
                continue;
        	}
            obj = arg.doExpress(record).getValue();	
            // Nulls after the first slot never win.
            if (obj == null) continue;
            if (datatype == 1) {
            	if(obj instanceof Long) {
            		if( ((Long)obj).compareTo((Long)smallest)<0)
            			smallest = obj;
            	}
            	else {
                	// Non-Long values are parsed from their text: an Integer 3 or the string '3'
                	// competes as 3L, while '3.5' or 'abc' is dropped by the empty catch.
                	try {
                		Long next = new Long(obj.toString());
                		if (next.compareTo((Long)smallest)<0)
           				 smallest=next;
                	} catch (NumberFormatException e) {
                	}
            	}
            }
            else if (datatype == 2) {
            	if (obj instanceof Double) {
            		if( ((Double)obj).compareTo((Double)smallest)<0)
            			smallest = obj;
            	}
            	else {
                	try {
                		// Double mode works the same way: '2' parses to 2.0, and a Long 2 competes
                		// through its text '2'.
                		Double next = new Double(obj.toString());
                		if (next.compareTo((Double)smallest)<0)
           				 smallest=next;
                	} catch (NumberFormatException e) {
                	}
            	}

            }
            else {
                // String mode compares lexicographically, so '10' is smaller than '9'. A value
                // that wins is stored as its string form, while an unbeaten first value is
                // returned as its original object.
                if (obj.toString().compareTo(smallest.toString())<0)
                	smallest=obj.toString();           		
            }
		}		
		// Null when every argument evaluated to null.
		return smallest;
	}
	public void setSecondPhase(boolean b) {
		for (int i = 0; i < contentList.size(); i++) { 
			contentList.get(i).setSecondPhase(b);
		}
	}
	public boolean isAggregation() {
		for (int i = 0; i < contentList.size(); i++) { 
			if(contentList.get(i).isAggregation())
				return true;
		}
		return false;
	}
	public void uninitialize() {
		for (int i = 0; i < contentList.size(); i++) { 
			contentList.get(i).uninitialize();
		}    
	}
}
