/*
 * Calls a stored procedure once per record. init takes the first argument, with its quotes
 * removed, as a reference name and finds the StoredProcedureTransformer registered under that name
 * upper-cased in DMWrapper.SPPool. It compiles every further argument into a TRExpression.
 * transform evaluates those expressions against the record, passes the values as a list to
 * callStoreProcedureWithReturn and returns its string result. init must run first, because
 * transform, setSecondPhase, isAggregation and uninitialize all walk the exps array it builds.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.storedprocedure.StoredProcedureTransformer;
import com.lanmeren.dm.transformer.DMRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.dm.transformer.Token;
import com.lanmeren.dm.wrapper.DMWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TRSProc implements ITransformRule 
{
   private String returntype="String";
   private String sp_refname="";
   /**
    * Holds args[1] onward, so exps[i] is rule argument i+1; the array is empty when the rule names
    * only the procedure.
    */
   private TRExpression[] exps = null ; // sproc arguments
   private int column = 0;
   private StoredProcedureTransformer spTransformer = null;   
   
	public String getReturnType()
	{
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> inmeta,Map<String,Map<String,String>> lookupPool,Map<String,TRNodeObject> mapVariable ) throws DMTransformerException 
	{
		column = col;
		
		// The first argument must be a Token; its text is a reference name, not an expression, so
		// it is never compiled.
		if (!(args[0] instanceof Token)) {
			throw new DMTransformerException("Transform rule 'sproc' init exception: argument 1 type is not String");
		}
		
		exps = new TRExpression[args.length -1];
		for (int x = 1 ; x<=args.length -1;x++){
			TRExpression arg = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[x]).getRuletext());
				arg.initWithToken(column, localArgs, inmeta, lookupPool, mapVariable);
			} catch (Exception e) {
				// Parse or compile failures keep only the message of the original exception.
				throw new DMTransformerException(e.getMessage());				
			}
			exps[x-1] = arg;
		}
		//Get store procedure invocation reference name
		String arg1 = DMRule.removeQuote((Token) args[0]);
		sp_refname = arg1; 
		// The lookup uses the upper-cased name, so 'myProc' and 'MYPROC' resolve to the same pool
		// entry.
		spTransformer = DMWrapper.SPPool.get(sp_refname.toUpperCase());
		if (spTransformer==null) 
		{
			String msg = "Transform rule 'sproc' init exception: could not find the store procedure reference name '"+ sp_refname 
			+"'";
			throw new DMTransformerException(msg);
		}
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		// When the target column is null, the procedure is not invoked and null is returned.
		if (ITransformRule.isRecordCulmnNull(column,record)) return null;
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < exps.length; i++) { 
			// Every argument is passed as the toString of its value (null stays null), in the order written.
			Object value = exps[i].doExpress(record).getValue();
			args.add(value == null ? null : value.toString());
		}
		String retvalue =  spTransformer.callStoreProcedureWithReturn(args);
		return retvalue;
	}
	
	public void setSecondPhase(boolean b) {
		for (int i = 0; i < exps.length; i++) { 
			exps[i].setSecondPhase(b);
		}
	}
	public boolean isAggregation() {
		
		for (int i = 0; i < exps.length; i++) { 
			// Returns true as soon as any argument expression aggregates.
			if(exps[i].isAggregation())
                return true;
		}
         
		return false;
	}

	public void uninitialize() {
		for (int i = 0; i < exps.length; i++) { 
			exps[i].uninitialize();
		}   		    
	}   

}
