package com.lanmeren.crypto.cipher;

import com.lanmeren.trinity.lib.util.Crypto;

/**
 * Values that the repository keeps encrypted (com.lanmeren.trinity.lib.util.Crypto, under the
 * setting trinity.encrypt.key): tells them apart from plain values and opens them.
 */
public class StringCipher {

	public boolean isEncrypted(String text) {
		return text != null && !text.isEmpty() && !text.equals(Crypto.getDecryptString(text));
	}

	public String decrypt(String text) throws CipherException {
		if (!isEncrypted(text)) {
			throw new CipherException("The value is not encrypted");
		}
		return Crypto.getDecryptString(text);
	}
}
