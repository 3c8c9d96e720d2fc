package com.lanmeren.jcs.server.cryptogram;

import com.lanmeren.jcs.server.utility.PropertyReader;

/**
 * Opens the secrets that the repository keeps encrypted (the web service's Crypto: under the server
 * setting TRINITY_ENCRYPT_KEY, or under the key given); a value that is not encrypted is used as it is.
 */
public class Crypto {

	private Crypto() {
	}

	public static String decrypt(String text) {
		return decrypt(text, PropertyReader.getProperty("TRINITY_ENCRYPT_KEY"));
	}

	public static String decrypt(String text, String key) {
		return com.lanmeren.trinity.lib.util.Crypto.deparse(text, key);
	}

	/** Encrypts text under TRINITY_ENCRYPT_KEY, as the web service's Crypto does, so that it can open it. */
	public static String transform(String text) {
		return com.lanmeren.trinity.lib.util.Crypto.encrypt(text, PropertyReader.getProperty("TRINITY_ENCRYPT_KEY"));
	}
}
