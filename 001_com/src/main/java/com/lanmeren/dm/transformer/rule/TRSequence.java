/*
 * Numbers records with a running Long counter. init sets the start value: 1 when there is no
 * argument, otherwise the value of the single argument expression, evaluated once without a
 * record. transform returns the current value and then increments it. The counter is an instance
 * field, so each rule object keeps its own sequence.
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

public class TRSequence implements ITransformRule 
{	
	/**
	 * The next value to return; it goes up by one on each transform call that is not
	 * short-circuited.
	 */
	private long seqid = 1;
	private TRExpression arg1 = null;
	private int column = 0;
	
	public String getReturnType()
	{
		return "Long";
	}

	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		column=col;
		if (args.length > 1)	{
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "sequence", column + 1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 0) {
			seqid = 1;
			return;
		}
		
		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		// This is evaluated with a null record, so the start must not depend on record data; a
		// Long, an Integer, or a String holding a whole number is accepted.
		Object obj = arg1.doExpress(null).getValue();
		if ( !(obj instanceof Long || obj instanceof Integer || obj instanceof String) ) {
			throw new DMTransformerException("Transform rule 'sequence' init exception: argument type is not Long, Integer or String");
		}
		
		try	{
			if (obj instanceof Long)
				seqid = ((Long) obj).longValue();
			else if (obj instanceof Integer)
				seqid = ((Integer) obj).intValue();
			else
				seqid = Long.valueOf(obj.toString());
		}
		catch(NumberFormatException e) {
			// Reached only for String starts such as '1.5' or '12a' that Long.valueOf cannot
			// parse.
			throw new DMTransformerException("Transform rule 'sequence' init exception: wrong format of starting number '"
				+ obj.toString() + "'");
		}
	}
    
	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		// A record whose column is null gets null and does not use up a number: with start 100 the
		// values run 100, 101, 102, whatever null records fall between them.
		if (ITransformRule.isRecordCulmnNull(column, record))			
		    return null;
		
		return new Long(seqid++);
	}
	
	public void setSecondPhase(boolean b) 
	{
		if (arg1 != null) arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1 != null && arg1.isAggregation())
		    return true;
		
		return false;
	}

	public void uninitialize() {
		if (arg1 != null) arg1.uninitialize();
	}
}
