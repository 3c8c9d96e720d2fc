/*
 * Hashes a char array with MD5, SHA-256 or any named MessageDigest algorithm and returns the
 * digest as hex; an unknown algorithm is logged and yields an empty string.
 */
package com.lanmeren.ac.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils
{
	private static Log log=Log.getLogger();
	
	private HashUtils(){}
	
	public static String md5(char[] source)
	{
		return digest("MD5", source);
	}
	
	public static String sha256(char[] source)
	{
		return digest("SHA-256", source);
	}
	
	public static String digest(String algorithms, char[] source) 
	{
		try 
		{
			MessageDigest digest=MessageDigest.getInstance(algorithms);
			// toBytes gets a clone, so the caller's array is left untouched.
			byte[] bytes=digest.digest(CommonUtils.toBytes(source.clone()));
			return CommonUtils.bytesToHex(bytes);
		}
		catch(NoSuchAlgorithmException e)
		{
			log.error(e);
		}
		
		return "";
	}
}
