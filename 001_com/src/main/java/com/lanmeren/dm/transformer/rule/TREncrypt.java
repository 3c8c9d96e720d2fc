/*
 * Computes the MD5 digest of one expression's value and returns it as a lowercase hex string. init
 * parses the first rule argument into a TRExpression. transform evaluates that expression per
 * record and turns the value into text: null becomes the empty string and non-strings use
 * toString. It passes the text to md5, which digests its bytes and hands the digest to
 * convertToHex. setSecondPhase, isAggregation and uninitialize delegate to the same expression, so
 * they need init to have run first.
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

public class TREncrypt implements ITransformRule {

	/**
	 * Reported by getReturnType; transform returns either the hex string or null from the column
	 * check.
	 */
	private String returntype = "String";

	private TRExpression arg1 = null;

	private String method = null;

	private String key = null;

	private int column = 0;

	@Override
	public String getReturnType() {
		return this.returntype;
	}

	@Override
	public void init(int col, Object[] args, List<DMMetaColumn> meta,Map<String, Map<String, String>> lookupPool,
			Map<String, TRNodeObject> mapVariable) throws DMTransformerException  {
		this.column = col;
		// Exactly three arguments are required, yet only the first is parsed into an expression
		// below.
		if(args.length!=3) {
			String msg=Messages.getString("Error.Transform.RuleInitialArgument", "encrypt", this.column+1); //$NON-NLS-1$
			throw new DMTransformerException(msg);
		}
		
		this.arg1 = new TRExpression();
		// Any parse or init failure prints its stack trace and is rethrown carrying only its
		// message.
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
	public Object transform(IDMRecord record) throws DMTransformerException  {
		// When the interface's check reports the target column as null for this record, no hash is
		// computed and null is returned.
		if(ITransformRule.isRecordCulmnNull(this.column, record)) return null;
		Object obj = this.arg1.doExpress(record).getValue();
		
		if(obj instanceof String)
		{
			try {
				return md5( ((String)obj).toString() ) ;
			} catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		}
		else if(obj==null)
			try {
				// A null value hashes the empty string, so it yields a fixed digest rather than
				// null.
				return md5( "" ) ;
			} catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		else
		{
			try {
				return md5( obj.toString() ) ;
			} catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		}
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; the do-while body runs
	 * twice because two_halfs is tested as 0 and then 1. For the byte 0xA3 it appends 'a' (10) and
	 * then '3'.
	 */
	private String convertToHex(byte[] data){  
	  StringBuffer buf = new StringBuffer();  
	  for(int i = 0; i < data.length; i++) {  
	   // The byte is sign-extended to int before the shift, so the 0x0F mask is what keeps only
	   // its high nibble.
	   int halfbyte = (data[i] >>> 4) & 0x0F;  
	   int two_halfs = 0;  
	   do {  
	    if(( 0 <= halfbyte) && (halfbyte <= 9))  
	     buf.append((char) ('0' + halfbyte));  
	    else  
	     buf.append((char) ('a' + (halfbyte - 10)));  
	    halfbyte = data[i] & 0x0F;  
	   } while(two_halfs++ < 1);  
	  }  
	  return buf.toString();
	} 
	
	
	private String md5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
	  MessageDigest md;
	  md = MessageDigest.getInstance("MD5");
	  byte[] md5hash = new byte[32];
	  // getBytes with no charset argument uses the platform default charset, so non-ASCII text can
	  // give different bytes, and a different digest, on different platforms.
	  byte[] textBytes = text.getBytes();
	  md.update(textBytes, 0, textBytes.length);
	  // digest returns a new 16-byte array that replaces the one allocated above, so the hex text
	  // is 32 characters long.
	  md5hash = md.digest();
	  return convertToHex(md5hash);
	}
	
	@Override
	public void setSecondPhase(boolean b) {
		this.arg1.setSecondPhase(b);
	}

	@Override
	public boolean isAggregation() {
		if (this.arg1.isAggregation())
			return true;
		return false;
	}

	@Override
	public void uninitialize() {
		this.arg1.uninitialize();
	}

}
