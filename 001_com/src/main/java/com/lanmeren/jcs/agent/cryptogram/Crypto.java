package com.lanmeren.jcs.agent.cryptogram;

import com.lanmeren.jcs.agent.utility.PropertyReader;

/**
 * Opens the secrets of a job XML (FTP passwords) that the repository keeps encrypted, with the key
 * of the agent setting TRINITY_ENCRYPT_KEY (the web service's trinity.encrypt.key). A value that
 * is not encrypted is used as it is.
 */
public class Crypto {

	private Crypto() {
	}

	public static String getDecryptString(String text) {
		return com.lanmeren.trinity.lib.util.Crypto.deparse(text, PropertyReader.getProperty("TRINITY_ENCRYPT_KEY"));
	}
}
