package com.lanmeren.util;

/**
 * Opens the secrets (passwords) of a DM job's settings; a value that is not encrypted is returned
 * as it is. The repository's own format is kept in com.lanmeren.trinity.lib.util.Crypto.
 */
public class Crypto {

	private Crypto() {
	}

	public static String decrypt(String text, String key) {
		return com.lanmeren.trinity.lib.util.Crypto.deparse(text, key);
	}
}
