/*
 * Converts the text of one argument, either between Traditional and Simplified Chinese or by
 * re-decoding its bytes in another charset. The target name and the optional source name are
 * constant arguments evaluated once in init with no record. Only the pairs tc/sc and sc/tc,
 * compared without case, select ChineseConverter. Any other names go through String byte
 * re-decoding. Phase and aggregation calls are passed on only to the text argument.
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
import com.lanmeren.util.ChineseConverter;
import com.lanmeren.util.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/*
 * Convert is a transformation rule to convert an string type from an encoding to another 
 * @param arg1 original string,  arg2 the encoding to, optional arg3 the encoding from
 */

public class TRConvert implements ITransformRule {

	private String 	returntype = "String";
	private TRExpression arg1 = null;
	private TRExpression arg2 = null;
	private TRExpression arg3 = null;
	/**
	 * Taken from the second argument at init. It is either a charset name or "tc"/"sc".
	 */
	private String to_encoding = null;
	private String from_encoding = null;
	private int column = 0;
	
	// Traditional Chinese vs Simple Chinese
	private ChineseConverter cc = null;
	private boolean bTCtoSC = false; // tc to sc
	private boolean bSCtoTC = false; // sc to tc
	
	
	
    public String getReturnType() {
    	return returntype;
	}
    
    public void init(int col, Object[] args,List<DMMetaColumn> inmeta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {
    	this.column = col;
    	// Two or three arguments are accepted.
    	if( args.length<2 || args.length > 3 ) {
    		String msg = Messages.getString ("Error.Transform.RuleInitialArgument", "convert", column+1);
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
    	
		arg2 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[1]).getRuletext());
			arg2.initWithToken(this.column,localArgs, inmeta, lookupPool, mapVariable);
			// Evaluated with no record. A null value fails on toString, and that failure is
			// rethrown as a DMTransformerException.
			Object obj = arg2.doExpress(null).getValue();				
			to_encoding = obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}
		
		if( args.length == 3 ) {
			arg3 = new TRExpression();
			try {
				List<Token> localArgs = DMRule.parseRuleToTokens(((Token)args[2]).getRuletext());
				arg3.initWithToken(this.column,localArgs, inmeta, lookupPool, mapVariable);
				Object obj = arg3.doExpress(null).getValue();				
				from_encoding = obj.toString();
			} catch (Exception e) {
				e.printStackTrace();
				throw new DMTransformerException(e.getMessage());
			}
		}
		
		// Without a source name, no Chinese conversion is chosen even if the target is "tc" or
		// "sc". Those names then reach the charset path.
		if( from_encoding != null ){
			if( from_encoding.equalsIgnoreCase("tc") == true && to_encoding.equalsIgnoreCase("sc") == true ) {
				try {
					cc = ChineseConverter.getInstance();
				} catch(IOException e) {
					throw new DMTransformerException(e.getMessage());
				}
				bTCtoSC = true;
			}
			else if( from_encoding.equalsIgnoreCase("sc") == true && to_encoding.equalsIgnoreCase("tc") == true ) {
				try {
					cc = ChineseConverter.getInstance();
				} catch(IOException e) {
					throw new DMTransformerException(e.getMessage());
				}
				bSCtoTC = true;
			}
		}
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException {
    	
    	if( ITransformRule.isRecordCulmnNull(column, record) ) {
    		return null;
    	}
    	
    	Object obj1 = arg1.doExpress(record).getValue();
    	if( obj1 == null )
    		return null;
    	String text = null;
    	// Non-string values are converted through toString before conversion.
    	if( obj1 instanceof String )
    		text = (String) obj1;
    	else{
    		text = obj1.toString();
    	}

    	if( bTCtoSC == true ) {
    		String newtext = cc.toSimp(text);
    		return newtext;
    	}
    	else if( bSCtoTC == true ) {
    		String newtext = cc.toTrad(text);
    		return newtext;
    	}
    	else if( from_encoding == null ) {
    		try {
    			String newtext = new String(text.getBytes(), to_encoding);// getBytes() uses the platform default encoding
    			return newtext;
    		} catch(UnsupportedEncodingException e) {
    			// An unknown target charset leaves the text unchanged instead of failing.
    			return text;
    		}
    	}
    	else {
    		try {
    			// The text is encoded in the source charset and decoded in the target. For
    			// example, from "UTF-8" to "ISO-8859-1", "é" becomes two bytes and comes back as
    			// the two characters "Ã©".
    			String newtext = new String(text.getBytes(from_encoding), to_encoding);
    			return newtext;
    		} catch(UnsupportedEncodingException e) {
    			return text;
    		}
    	}
    }
    
	/**
	 * Only the text argument gets the phase. The encoding arguments are evaluated once, at init.
	 */
	public void setSecondPhase(boolean b) {
		arg1.setSecondPhase(b);
	}

	public boolean isAggregation() {
		if( arg1.isAggregation() )
			return true;
		return false;
	}
	
	public void uninitialize() { 
		arg1.uninitialize();
		// arg3 is null when only two arguments were given.
		if( this.arg2 != null )
			arg2.uninitialize();
		if( this.arg3 != null )
			arg3.uninitialize();
	}
}
