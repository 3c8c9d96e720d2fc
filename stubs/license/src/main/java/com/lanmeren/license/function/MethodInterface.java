package com.lanmeren.license.function;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * STAND-IN (with Method) for the licence library license.jar, which is not in this tree and which no
 * registry serves: the cipher functions of the licence library (class com.lanmeren.license.function.Method in
 * license.jar), which LicenseUtil, dis.license.LicenseUtil and the JCS server load at run time.
 */
public interface MethodInterface {

	/** Digest of a text. */
	String mds(String text) throws NoSuchAlgorithmException, IOException;

	/** Digest of a file's content. */
	String md(String path) throws NoSuchAlgorithmException, IOException;

	/** Encrypts message under key. */
	String de(String key, String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeySpecException,
			NoSuchPaddingException, NoSuchAlgorithmException;

	/** Decrypts message under key. */
	String dd(String key, String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
			IOException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException,
			NoSuchAlgorithmException;

	/** Decodes a plugin licence value under key. */
	String decode(String key, String value) throws Exception;
}
