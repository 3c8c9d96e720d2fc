package com.lanmeren.trinity.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets that the repository stores (user and connection
 * passwords, SMTP secrets): AES under a key derived from a pass phrase, written as upper-case hex.
 * getEncryptString and getDecryptString use the setting trinity.encrypt.key, the key that login
 * passes to deparse.
 */
public class Crypto {

	private static final String ENCRYPT_KEY_PROPERTY = "trinity.encrypt.key";

	private Crypto() {
	}

	public static String getEncryptString(String text) {
		return encrypt(text, LanguageUtil.getProperty(ENCRYPT_KEY_PROPERTY));
	}

	public static String getDecryptString(String text) {
		return deparse(text, LanguageUtil.getProperty(ENCRYPT_KEY_PROPERTY));
	}

	/**
	 * Encrypts text with key; null stays null.
	 */
	public static String encrypt(String text, String key) {
		if (text == null) {
			return null;
		}
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(data.length * 2);
			for (byte b : data) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts what getEncryptString wrote with the same key. Text that is not such a value (not hex, or
	 * written under another key) is returned as it is.
	 */
	public static String deparse(String text, String key) {
		if (text == null || text.length() == 0 || text.length() % 32 != 0) {
			return text;
		}
		try {
			byte[] data = new byte[text.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
		} catch (NumberFormatException | GeneralSecurityException e) {
			return text;
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		return cipher;
	}
}
