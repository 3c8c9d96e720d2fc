/*
 * Rounds the value of one argument up to a whole number and returns it as a Long. init turns the
 * argument's rule text into a TRExpression, and each transform call evaluates that expression
 * against the record and then chooses a branch by the value's runtime type. Phase, aggregation and
 * cleanup calls are passed on to the argument expression.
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
 * TRCeil is a transformation rule that rounds its single argument up to the
 * nearest integer and returns it as a Long.
 * A null or empty argument gives 0; a Long is returned unchanged;
 * a String is parsed as a number first.
 */

public class TRCeil implements ITransformRule {
	
	/**
	 * Only used to name the rule in error messages.
	 */
	private String 	rulename = "ceil";
	private String 	returntype = "Long";
	private TRExpression arg1 = null;
	private int column = 0;
    
    public String getReturnType() {
    	return returntype;
	}
    
    public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {	
    	this.column = col;
    	// Exactly one argument is accepted; zero or two or more fail at init.
    	if( args.length != 1 ) {
    		String msg = Messages.getString ("Error.Transform.RuleInitialArgument", rulename, column+1);
    		throw new DMTransformerException(msg);
    	}
    	
    	arg1 = new TRExpression();
		try {
			// The argument token's rule text is tokenized again and compiled into an expression.
			// Any failure in parsing or compiling is rethrown as a DMTransformerException that
			// carries the same message.
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[0]).getRuletext());
	    	arg1.initWithToken(this.column,localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException {
    	
    	// When ITransformRule.isRecordCulmnNull reports this rule's column as null, the result is
    	// null and the argument is not evaluated.
    	if( ITransformRule.isRecordCulmnNull(column, record) ) {
    		return null;
    	}
    	
    	Object obj = arg1.doExpress(record).getValue();
    	if (obj == null)
    		return new Long(0);
    	else if( obj instanceof Long )
    		return obj;
    	else if( obj instanceof Double )
    		return new Double(Math.ceil(((Double)obj).doubleValue())).longValue();
    	else if( obj instanceof String )
    	{
    		String v = (String)obj;
    		if (v.equals("")) return new Long(0);
    		// A string that fails DMRule.isStartWithNumber throws at once, and so does one whose
    		// parse returns null.
    		if (DMRule.isStartWithNumber(v)){
    			Object vn = DMRule.parseNumber(v);
	    		if( vn != null ) {
	    			if(vn instanceof Long)
	    				return vn;
	    			else if(vn instanceof Double)
	    				return new Double(Math.ceil(((Double)vn).doubleValue())).longValue();
	    			else return null;
	    		}
	    		else{ // Error
		    		String msg = Messages.getString ("Error.Transform.RuleRuntime", rulename, column+1, "the argument is not number and cannot be parsed");
		    		throw new DMTransformerException(msg);
	    		}
    		}
    		else{
	    		String msg = Messages.getString ("Error.Transform.RuleRuntime", rulename, column+1, "the argument is not number and cannot be parsed");
	    		throw new DMTransformerException(msg);
    		}
    	}
    	else{
    		// Every other runtime type throws here, Integer and BigDecimal among them, since only
    		// Long, Double and String are handled.
    		String msg = Messages.getString ("Error.Transform.RuleRuntime", rulename, column+1, "the argument is not number and cannot be parsed");
    		throw new DMTransformerException(msg);
    	}
    }
    
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	/**
	 * The rule aggregates exactly when its argument does.
	 */
	public boolean isAggregation() {
		if( arg1.isAggregation() )
			return true;
		return false;
	}
	
	public void uninitialize() {
		arg1.uninitialize();
	}
}
