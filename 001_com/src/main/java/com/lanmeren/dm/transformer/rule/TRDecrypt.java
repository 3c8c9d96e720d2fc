/*
 * Returns the MD5 digest of the first argument's value as lowercase hex text; no decryption takes
 * place. The value is turned into text with toString, or into the empty string when it is null,
 * then encoded with the platform default charset and hashed. convertToHex then writes each digest
 * byte as two hex digits. Exactly three arguments are required, but only the first is built into
 * an expression.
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

public class TRDecrypt implements ITransformRule {
	private String returntype = "String"; //$NON-NLS-1$
	private TRExpression arg1 = null;
	private String method = null;
	private String key = null;
	private int column = 0;

	public String getReturnType() {
		return returntype;
	}

	public void init(int col, Object[] args, List<DMMetaColumn> meta, 
			Map<String, Map<String, String>> lookupPool, Map<String, TRNodeObject> mapVariable) 
	throws DMTransformerException {
		column = col;
		
		// Exactly three arguments are accepted.
		if (args.length != 3) {
			String msg = Messages.getString("Error.Transform.RuleInitialArgument", "decrypt", column + 1); //$NON-NLS-1$ //$NON-NLS-2$
			throw new DMTransformerException(msg);
		}
		
		arg1 = new TRExpression();
		try {
			List<Token> localArgs = DMRule.parseRuleToTokens(((Token) args[0]).getRuletext());
			arg1.initWithToken(column, localArgs, meta, lookupPool, mapVariable);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DMTransformerException(e.getMessage());
		}		
	}

	public Object transform(IDMRecord record) throws DMTransformerException {
		if (ITransformRule.isRecordCulmnNull(column, record))
			return null;
			
		Object obj = arg1.doExpress(record).getValue();
		// Every branch hashes the value's text, with a null value hashed as the empty string.
		// Digest errors become transform errors.
		if (obj instanceof java.lang.String) {
			try {
				return md5(obj.toString());
			}
			catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		}
		else if (obj == null) {
			try {
				return md5("");
			}
			catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		}
		else {
			try {
				return md5(obj.toString());
			}
			catch (NoSuchAlgorithmException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: no such algorithm");
			} catch (UnsupportedEncodingException e) {
				throw new DMTransformerException("Transform rule 'md5' transform exception: unsupported encoding");
			}
		}

	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so a 16-byte MD5 digest
	 * gives 32 characters. For example, byte 0x3C has high nibble 3, written '3', and low nibble
	 * 12, written 'a'+2 = 'c', giving "3c".
	 */
	private String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) { 
            // Masking after the unsigned shift drops sign extension, so a negative byte still
            // gives a nibble from 0 to 15.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice: first for the high nibble, then, after halfbyte is reloaded, for
            // the low one.
            do { 
               if ((0 <= halfbyte) && (halfbyte <= 9)) 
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
        // getBytes without a charset uses the platform default, so non-ASCII text can hash
        // differently on systems with different default charsets.
        byte[] textBytes = text.getBytes();
        md.update(textBytes, 0, textBytes.length); 
        md5hash = md.digest();
        return convertToHex(md5hash); 
    } 
    
	public void setSecondPhase(boolean b) {
	    arg1.setSecondPhase(b);
	}

	/**
	 * Aggregation only if the value expression aggregates.
	 */
	public boolean isAggregation() {
	    if (arg1.isAggregation())
	    	return true;
	    return false;
	}

	public void uninitialize() {
	      arg1.uninitialize();
	}
	
}
