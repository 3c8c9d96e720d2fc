/*
 * Checks or completes a 16-digit code whose last digit is a check digit. The argument value is
 * turned into a string and stripped of dashes and spaces. A '?' in the last position is replaced
 * with the computed check digit. With no '?' the code is validated and the result is "True" or
 * "False". A '?' anywhere else is an error. Both paths use the same getChecksum pass over every
 * digit except the last.
 */
package com.lanmeren.dm.transformer.rule;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.dm.core.IDMRecord;
import com.lanmeren.dm.core.ITransformRule;
import com.lanmeren.dm.transformer.AbstractTransformRule;
import com.lanmeren.dm.transformer.TRExpression;
import com.lanmeren.dm.transformer.TRNodeObject;
import com.lanmeren.util.Messages;

import java.util.List;
import java.util.Map;

public class TRCidCheck extends AbstractTransformRule implements ITransformRule{
	
	private String 	returntype = "String";
	private TRExpression arg1 = null;
	/**
	 * Rebuilt from the cleaned string on every transform call.
	 */
	private StringBuffer sb;
	private int column = 0;
	public TRCidCheck() {
		this.requiredArgs = 1;
	}
    
    public String getReturnType() {
    	return returntype;
	}
    
    public void init(int col, Object[] args,List<DMMetaColumn> meta,Map<String,Map<String,String>> lookupPool, Map<String,TRNodeObject> mapVariable) throws DMTransformerException {	
    	this.column = col;
    	super.init(col, args, meta, lookupPool, mapVariable);
    	this.arg1 = this.expressions.get(0);
    }
    
    public Object transform(IDMRecord record) throws DMTransformerException {

    	if( ITransformRule.isRecordCulmnNull(column, record) ) {
    		return null;
    	}
    	
    	Object obj1 = arg1.doExpress(record).getValue();
    	if(obj1 == null) {
    		return null;
    	}
    	String src = obj1.toString();
				
		String result = "";
		// Only separators are removed, so "1234-5678 90" becomes "123456789 0" minus its space,
		// that is "1234567890".
		src= src.replaceAll("-", "").replaceAll(" ","");
		sb = new StringBuffer(src);
		int len = src.length();
		
		int index = sb.indexOf("?");				
		// An empty string also takes this branch, because indexOf gives -1 and len-1 is -1.
		// replace then rejects it on length.
		if(index == (len-1)){
			result = replace(sb);
		}else if(index != -1){
			System.out.println("error src = " + src);
    		String msg = Messages.getString ("Error.Transform.RuleRuntime", "sidcheck", column+1, "the argument cannot be parsed");
    		throw new DMTransformerException(msg);
		}else{
			result = validate(sb);
		}
		return	result;	
    }
    
    private String validate(StringBuffer src){
    	String result = "False";
    	
    	try{
    		int len = src.length();
    		// Only exactly sixteen digits can pass. Any other length or any non-digit gives
    		// "False", and so does any exception inside.
    		if(src.toString().matches("[0-9]{16}")){
    			String checksum = getChecksum(src, len);
    			// The computed digit is compared with the string's last character, so a 16-digit
    			// code passes only if its final digit equals the checksum.
    			if(checksum.equals((src.toString()).substring(len-1))){
    				result = "True";    				
    			}    			
    		}
    	}catch(Exception e){
    		
    	}    	
    	return result;
    }
    
    /**
     * Sums every digit before the last. Starting from the digit just before the last, every
     * second digit is doubled, with 9 taken off
     * results above 9, so 7 counts as 5. A sum of 53 gives check digit 7, and 50 gives 0.
     */
    private String getChecksum(StringBuffer src, int len){
    	int sum = 0;
		int checksum = 0;
		for(int i = len-2; i>=0; i--){
			String x = Character.toString(src.charAt(i));
			if((len-2-i)%2 == 0){
				int y = Integer.parseInt(x)*2;
				if(y > 9){
					y = y-9;
				}
				sum += y;
			}else{
				sum += Integer.parseInt(x);
			}
		}
		if(sum%10 != 0){
		    checksum = 10 - sum%10;
		}
    	
    	return String.valueOf(checksum);
    }
    
    private String replace(StringBuffer src){
    	int len = src.length();
    	
    	// The length includes the trailing '?', so 14 or 15 digits followed by '?' are accepted.
    	if(len != 16 && len != 15){
    		return "Wrong pattern for this method";
    	}
    	
		String checksum = getChecksum(src, len);
    	
		// The '?' in the last position is overwritten with the single check digit.
		src.replace(len-1, len, checksum);
		return src.toString();
    }    

}
