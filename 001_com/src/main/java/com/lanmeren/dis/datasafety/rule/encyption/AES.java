package com.lanmeren.dis.datasafety.rule.encyption;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under a 128-bit key taken from the SHA-256 of the class key; the cipher text is Base64.
 */
public class AES extends CipherEncryption {

	public AES() {
		super("AES/ECB/PKCS5Padding", 16);
	}

	@Override
	protected SecretKey secretKey(byte[] digest) {
		return new SecretKeySpec(digest, "AES");
	}
}
