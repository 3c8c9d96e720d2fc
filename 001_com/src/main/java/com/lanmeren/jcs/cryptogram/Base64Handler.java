/*
 * Static helpers converting byte arrays to and from Base64 text with Commons Codec; null input
 * returns null.
 */
package com.lanmeren.jcs.cryptogram;

import org.apache.commons.codec.binary.Base64;

public class Base64Handler {

	public static String encode(byte[] file)
	{
		if(file!=null)
		{
			return new String(Base64.encodeBase64(file));
		}
		return null;
	}
	
	public static byte[] decode(String code)
	{
		if(code!=null)
		{
			return Base64.decodeBase64(code.getBytes());
		}
		return null;
	}
	
}
