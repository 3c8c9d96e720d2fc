package com.lanmeren.dis.datasafety.rule.encyption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 of the key followed by the text, as lower-case hex. A digest cannot be decrypted.
 */
public class MD5 extends RunnerEncryption {

	@Override
	public String encrypt(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest((key + text).getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Override
	public String decrypt(String text) throws Exception {
		throw new UnsupportedOperationException("MD5 cannot be decrypted");
	}
}
