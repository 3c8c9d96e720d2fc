package com.lanmeren.dis.datasafety.rule.encyption;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES under a key taken from the SHA-256 of the class key; the cipher text is Base64.
 */
public class DES extends CipherEncryption {

	public DES() {
		super("DES/ECB/PKCS5Padding", 8);
	}

	@Override
	protected SecretKey secretKey(byte[] digest) throws Exception {
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(digest));
	}
}
