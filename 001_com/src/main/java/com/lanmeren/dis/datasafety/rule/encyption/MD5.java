package com.lanmeren.dis.datasafety.rule.encyption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * MD5 of the key followed by the text, as lower-case hex. A digest cannot be decrypted.
 */
public class MD5 extends RunnerEncryption {

	private static final HexFormat HEX = HexFormat.of();

	@Override
	public String encrypt(String text) throws Exception {
		return HEX.formatHex(MessageDigest.getInstance("MD5").digest((key + text).getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String decrypt(String text) throws Exception {
		throw new UnsupportedOperationException("MD5 cannot be decrypted");
	}
}
