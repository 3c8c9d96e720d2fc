package com.lanmeren.dis.datasafety.rule.encyption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * A cipher under a secret key made from the leading bytes of the SHA-256 of the class key; the
 * cipher text is Base64.
 */
abstract class CipherEncryption extends RunnerEncryption {

	private final String transformation;
	private final int digestLength;

	/**
	 * @param transformation given to Cipher.getInstance
	 * @param digestLength how many leading bytes of the SHA-256 of the class key make the secret key
	 */
	protected CipherEncryption(String transformation, int digestLength) {
		this.transformation = transformation;
		this.digestLength = digestLength;
	}

	/** The secret key made from the leading bytes of the SHA-256 of the class key. */
	protected abstract SecretKey secretKey(byte[] digest) throws Exception;

	private Cipher cipher(int mode) throws Exception {
		byte[] digest = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), digestLength);
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, secretKey(digest));
		return c;
	}

	@Override
	public String encrypt(String text) throws Exception {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
