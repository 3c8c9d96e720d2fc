package com.lanmeren.trinity.license.cmd;

/**
 * Opens the repository password of jcsserver.conf: a value that the web service encrypted under its
 * trinity.encrypt.key is decrypted, a plain one is used as it is.
 */
public class Crypto {

	public static String getDecryptString(String text) {
		return com.lanmeren.trinity.lib.util.Crypto.getDecryptString(text);
	}
}
