/*
 * Joins the string forms of two or more arguments in order and skips null values. Each argument's
 * rule text is compiled into a TRExpression kept in contentList. When any argument aggregates, the
 * phase flag set through setSecondPhase changes the result. In the first phase the record's
 * existing value at this column is returned. In the second phase the joined string is returned.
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
import java.util.List;
import java.util.Map;

public class TRConcat implements ITransformRule  {

	private String 	returntype = "String";
	private List<TRExpression> contentList;
	private int column = 0;
	/**
	 * Set only through setSecondPhase, which also passes the flag on to every argument.
	 */
	protected boolean bSecondPhase = false;
	
	public TRConcat(){
		contentList =  new ArrayList<TRExpression> ();
	}
	
    public String getReturnType() {
    	return returntype;
	}
    
    public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {	
    	this.column = col;
    	// At least two arguments are required; there is no upper limit.
    	if( args.length < 2 ) {
    		String msg = Messages.getString ("Error.Transform.RuleInitialArgument", "concat", column+1);
    		throw new DMTransformerException(msg);
    	}
    	
    	int i = 0;
		// i advances only after an argument compiles, and any failure throws, so the loop visits
		// each argument exactly once.
		while (i < args.length) {
			TRExpression arg1 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[i]).getRuletext());
				arg1.initWithToken(this.column, localArgs, inmeta, lookupPool,mapVariable);
				this.contentList.add(arg1);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException {
    	StringBuffer sb = new StringBuffer();
    	
    	if( ITransformRule.isRecordCulmnNull(column, record) ) {
    		return null;
    	}
    	
    	if( this.isAggregation() ) {
    		if( !bSecondPhase ) {
    			// In the first phase every argument is still evaluated for each record, but the
    			// joined text is discarded.
    			for( TRExpression arg : this.contentList ) {
    				Object obj = arg.doExpress(record).getValue();
    				if(null != obj) {
    					sb.append(obj.toString());
    				}
    			}
    			// The record's existing value at this column is returned, or null if the record
    			// has no such column.
    			if( column < record.size() ) {
    				return record.getDataObject(column).toString();
    			}
				return null;
    		}
    		
    		// In the second phase nulls are skipped, so "ab", null and "c" give "abc", and all
    		// nulls give "".
    		for( TRExpression arg : this.contentList ) {
    			Object obj = arg.doExpress(record).getValue();
    			if(null != obj) {
    				sb.append(obj.toString());
    			}
    		}
    		return sb.toString(); 
    	}
    	
		for( TRExpression arg : this.contentList ) {
			Object obj = arg.doExpress(record).getValue();
			if(null != obj) {
				sb.append(obj.toString());
			}
		}
		return sb.toString();
    }
    
	public void setSecondPhase(boolean b) {
		this.bSecondPhase = b;
		for(int i=0; i<this.contentList.size(); i++) { 
			this.contentList.get(i).setSecondPhase(b);
		}
	}

	public boolean isAggregation() {
		for(int i=0; i<this.contentList.size(); i++) {
			TRExpression arg = this.contentList.get(i);
			if( arg.isAggregation() )
				return true;
		}
		return false;
	}
	
	public void uninitialize() {
		for(int i=0; i<this.contentList.size(); i++) {
			this.contentList.get(i).uninitialize();
		}
	}
}
