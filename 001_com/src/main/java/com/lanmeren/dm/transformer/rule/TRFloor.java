/*
 * Converts one expression's value to a Long, rounding doubles down. init parses the single rule
 * argument, and transform evaluates it per record and branches on the value's runtime type. A Long
 * passes through, a Double is floored, a String is parsed through DMRule, and null or an empty
 * string yields 0. Any other type, or text that does not start with or parse as a number, raises
 * DMTransformerException.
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

public class TRFloor implements ITransformRule {

	/**
	 * Used in the error messages in place of a literal rule name.
	 */
	private String rulename = "floor";//$NON-NLS-1$

	private String returntype = "Long"; //$NON-NLS-1$

	private TRExpression arg1 = null;

	private int column = 0;



	@Override
	public String getReturnType() {
		return this.returntype;
	}
	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta, Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException {
		this.column = col;
		if(args.length!=1) {
			String msg=Messages.getString("Error.Transform.RuleInitialArgument", this.rulename, this.column+1); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}

		this.arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule
					.parseRuleToTokens(((Token) args[0]).getRuletext());
			this.arg1.initWithToken(column, localArgs, meta,lookupPool,mapVariable);


		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
	}
	@Override
	public Object transform(IDMRecord record) throws DMTransformerException {
		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;
		Object obj = this.arg1.doExpress(record).getValue();
		// A null value maps to 0 rather than null; only the column check returns null.
		if(obj == null) return  new Long(0);
		if( obj instanceof Long )
		{
			return obj;
		}
		
		if( obj instanceof Double )
		{
			// Math.floor rounds toward negative infinity, so 2.7 gives 2 and -2.5 gives -3 before
			// longValue.
			return (new Double(Math.floor( (Double)obj )).longValue());
		}
	
		if( obj instanceof String )
		{
			String v = (String)obj;
			if(v.equals("")) return  new Long(0);
			// Text is first checked to begin with a number and then parsed; either step failing
			// throws the same runtime error.
			if( DMRule.isStartWithNumber(v))
			{
				Object vn = DMRule.parseNumber(v) ;
				if( vn != null )
				{
					 if( vn instanceof Long ){	return  (Long)vn;}
					 if( vn instanceof Double )
					 {
						    return (new Double(Math.floor( (Double) vn)).longValue());
					 }	
					 // A parsed number that is neither Long nor Double gives null.
					 return null;
				}
				else{	
				    String msg=Messages.getString("Error.Transform.RuleRuntime", this.rulename, this.column+1, "the argument is not number and cannot be parsed");  //$NON-NLS-1$
				    throw new DMTransformerException(msg);
				}
				
			}
			else{	
				String msg=Messages.getString("Error.Transform.RuleRuntime", this.rulename, this.column+1, "the argument is not number and cannot be parsed");  //$NON-NLS-1$
				throw new DMTransformerException(msg);
			}
		}
		
		{	
			// Reached by types other than null, Long, Double and String, such as Integer.
			String msg=Messages.getString("Error.Transform.RuleRuntime", this.rulename, this.column+1, "the argument is not number and cannot be parsed");  //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
	}
	@Override
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}
	@Override
	public boolean isAggregation()
	{
		if (this.arg1.isAggregation()) return true;
		return false;
	}

	@Override
	public void uninitialize() {
		this.arg1.uninitialize();
	}
}
