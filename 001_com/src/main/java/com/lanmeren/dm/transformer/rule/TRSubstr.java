/*
 * Implements substr(text, start[, end]) with 1-based start and end positions. init compiles two or
 * three argument expressions. transform evaluates them for each record, turns the positions into
 * Java indexes and cuts the first argument's text with String.substring. Positions may be Long,
 * Integer, Double or numeric text, and with no end the slice runs to the end of the text.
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

import java.util.List;
import java.util.Map;

/*
 * implementing two or three arguments substr function of sql.
 * 
 */
public class TRSubstr implements ITransformRule
{
	/**
	 * Java index of the first character, worked out for each record from the second argument.
	 */
	private int start_idx = 0;
	/**
	 * Exclusive Java end index; -1 means no end, and it stays -1 whenever the rule has only two
	 * arguments.
	 */
	private int end_idx = -1;
	private TRExpression arg1=null;
	private TRExpression arg2=null;
	private TRExpression arg3=null;
	private int column = 0;

	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		column=col;
		
		if (!(args.length == 2 || args.length == 3)) {	// 2 or 3 arguments
			String msg=Messages.getString("Error.Transform.RuleInitialArgument","substr",column+1);						
			throw new DMTransformerException(msg);
		}

		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[1]).getRuletext());
			arg2.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if (args.length == 3) {
			arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[2]).getRuletext());
				arg3.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
						
	}

	public Object transform(IDMRecord record) throws DMTransformerException 
	{
        Object obj1=null;
		Object obj2=null;
		Object obj3=null;
		String data = null;
        String newdata = null;
		
        if (ITransformRule.isRecordCulmnNull(column,record)) return null;
   
		obj1 = arg1.doExpress(record).getValue();
		obj2 = arg2.doExpress(record).getValue();
		if (arg3 != null) {
			obj3 = arg3.doExpress(record).getValue();
			
			// Numbers are truncated by intValue, so 4.7 counts as 4; positive positions drop by
			// one, while 0 and negatives are kept as they are.
			if (obj3 instanceof Long || obj3 instanceof Integer || obj3 instanceof Double) {
				end_idx = ((Number)obj3).intValue();
				if(end_idx>0) end_idx--;
			}
			else	{
			    try {
				    // Text such as '4' parses; text that does not parse leaves end_idx unchanged.
				    end_idx = Integer.parseInt(obj3.toString());
				    if(end_idx>0) end_idx--;
			    }catch (NumberFormatException e) {
			    }
			}
		}

		if (obj2 instanceof Long || obj2 instanceof Integer || obj2 instanceof Double) {
			start_idx = ((Number)obj2).intValue();
			if(start_idx>0) start_idx--;
		}
		else	{
		    try {
			    start_idx = Integer.parseInt(obj2.toString());
			    if(start_idx>0) start_idx--;
		    }
		    catch (NumberFormatException e) {
		    }
		}
		
		if (obj1!= null) 
        {
			data = obj1.toString();
            try {
            	// An end inside the text gives the slice [start_idx, end_idx). An end at or past
            	// the length, or no end, takes everything from start_idx, and a start past the
            	// length gives ''. For example, substr('abcdef', 2, 4) gives start_idx 1 and
            	// end_idx 3, so 'bc', and substr('abcdef', 2, 9) gives 'bcdef'.
            	if(end_idx != -1 && end_idx < data.length()) 
            		newdata = data.substring(start_idx,end_idx);
            	else if(start_idx>data.length())
                    newdata = "";
            	else
            		newdata = data.substring(start_idx);
            }
            catch(RuntimeException e) 
            {
               String msg = "Data='"+data+"'";
                throw new DMTransformerException(msg, e);        	
            }
        }
		else	newdata = "";
        return newdata;	

	}

	public String getReturnType()
	{
		return "String";
	}
	
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
		arg2.setSecondPhase(b);
		if (arg3 != null) arg3.setSecondPhase(b);
	}

	public boolean isAggregation() {
	   if(arg1.isAggregation()) return true;
	   if(arg2.isAggregation()) return true;
	   if(arg3 != null && arg3.isAggregation()) return true;
	   return false;
	}
    
	public void uninitialize() {
		if(arg1 != null) arg1.uninitialize();
		if(arg2 != null) arg2.uninitialize();   
		if(arg3 != null) arg3.uninitialize();
	}

}
