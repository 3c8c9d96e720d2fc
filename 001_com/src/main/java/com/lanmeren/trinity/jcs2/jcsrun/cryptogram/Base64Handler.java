package com.lanmeren.trinity.jcs2.jcsrun.cryptogram;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * This class is used to encode and decode byte-array with Base64
 */
public class Base64Handler {

	/**
	 * <p>
	 * encode byte-array
	 * 
	 * @param byteArray
	 * @return the string encoded with Base64
	 */
	public static String encode(byte[] byteArray) {
		// Null input gives null rather than an exception. Base64 output is ASCII, so the default
		// charset turns it into text unchanged.
		if (null != byteArray) {
			String base64 = new String(Base64.encodeBase64(byteArray));
			return base64;
		}
		return null;
	}

	/**
	 * <p>
	 * decode base64encode
	 * 
	 * @param base64encode
	 * @return the byte-array decoded from Base64
	 */
	public static byte[] decode(String base64encode) {
		// Null input gives null.
		if (null != base64encode) {
			return Base64.decodeBase64(base64encode.getBytes());
		}
		return null;
	}

}
