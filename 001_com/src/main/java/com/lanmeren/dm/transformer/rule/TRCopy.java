/*
 * Returns the value of its single argument exactly as the compiled expression yields it, with no
 * conversion. It returns null when the record's column check reports null.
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

/*TRCopy is a transformation rule to return the exact value*/

public class TRCopy implements ITransformRule {

	private TRExpression arg1 = null;
	private int column = 0;
	
    /**
     * "String" is declared, but transform returns the raw value, which may be of another type.
     */
    public String getReturnType() {
    	return "String";
	}
    
    public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
    	this.column = col;
    	// Exactly one argument is accepted.
    	if( args.length != 1 ) {
    		String msg = Messages.getString ("Error.Transform.RuleInitialArgument", "copy", column+1);
    		throw new DMTransformerException(msg);
    	}
    	
    	arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[0]).getRuletext());
			arg1.initWithToken(this.column,localArgs, inmeta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException {
    	
    	// When the column check reports null, the argument is not evaluated.
    	if( ITransformRule.isRecordCulmnNull(this.column, record) ) {
    		return null;
    	}
    	
    	// Null and non-string values are passed through unchanged.
    	return arg1.doExpress(record).getValue();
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
