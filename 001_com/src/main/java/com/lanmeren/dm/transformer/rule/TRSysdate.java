/*
 * Produces the current date and time as text. init builds a single SimpleDateFormat, either from
 * the optional argument, evaluated once without a record, or from the default pattern. transform
 * formats the clock time at the moment of each call, so the rows of one run can carry different
 * values.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/*
 *  implement sysdate with format
 */
public class TRSysdate implements ITransformRule
{
	private SimpleDateFormat sdf = null;
	/**
	 * Used when the rule has no argument; the output runs from the four-digit year down to
	 * milliseconds.
	 */
	private String default_fmt = "yyyy-MM-dd HH:mm:ss.SSS";
	private TRExpression arg1=null;
	private int column = 0;

	public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		column=col;
		if (args.length>1)	{
			String msg=Messages.getString("Error.Transform.RuleInitialArgument","sysdate",column+1);
			throw new DMTransformerException(msg);
		}
		if (args.length == 0) {
			sdf = new SimpleDateFormat(default_fmt);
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
		
		// The format cannot depend on record data, because it is evaluated with a null record;
		// whatever value comes back is turned into text with toString.
		Object obj = arg1.doExpress(null).getValue();
		String fmt = obj.toString();
		try	{
			sdf = new SimpleDateFormat(fmt);
		}
		catch(IllegalArgumentException e)	{
			throw new DMTransformerException("Transform rule 'sysdate' init exception: format is not correct '" + fmt + "'");
		}	
	}

	public Object transform(IDMRecord record) throws DMTransformerException 
	{
		String data = null;

		// The record is used only for this null check; the output never depends on its values.
		if (ITransformRule.isRecordCulmnNull(column,record))
			return null;
		data = sdf.format(Calendar.getInstance().getTime());
		return data;
	}
	
    public String getReturnType() 
    {
    	return "String";
    }
    
	public void setSecondPhase(boolean b) {
		if (arg1 != null) arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if (arg1 != null && arg1.isAggregation()) return true;
		return false;
	}

	public void uninitialize() {
		if (arg1 != null) arg1.uninitialize();
	}

}
