package com.lanmeren.crypto.cipher;

/**
 * A value could not be decrypted.
 */
public class CipherException extends Exception {
	private static final long serialVersionUID = 1L;

	public CipherException(String message) {
		super(message);
	}
}
