/*
 * Loads the class com.lanmeren.license.function.Method from a given license jar and uses it,
 * through MethodInterface, to encrypt and decrypt license text. The constructor stores the protect
 * key and jar path, then loadLicense builds one combined key. That key is the result of mds on the
 * protect key followed by the result of md on the jar path. encryptMessage and decryptMessage pass
 * that key, with the text, to the loaded object.
 */
package com.lanmeren.dis.license;

import com.lanmeren.license.function.MethodInterface;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseUtil {
	private String protectKey;
	private String licenseJar;
	/**
	 * Holds the instance loaded from the license jar; every key and crypto call casts it to
	 * MethodInterface.
	 */
	private Object loadMethod;
	
	/**
	 * Set once in loadLicense and used by every encrypt and decrypt call; changing the protect key
	 * or the jar changes it, so licenses must be decrypted with the same pair that encrypted them.
	 */
	private String key;

	private String className = "com.lanmeren.license.function.Method";

	/**
	 * Both fields must be set before loadLicense runs, because loadLicense reads them.
	 */
	public LicenseUtil(String protectKey, String licenseJar) throws Exception {
		this.protectKey = protectKey;
		this.licenseJar = licenseJar;
		loadLicense();
	}

	private void loadLicense() throws Exception {
		Object rabClass = null;
		URL[] url = new URL[1];
		url[0] = new File(licenseJar).toURI().toURL();
		// The parent loader is this class's loader, so MethodInterface is resolved from the same
		// place and the cast in the key and crypto methods can succeed.
		URLClassLoader loader = new URLClassLoader(url, getClass().getClassLoader());
		
		// Needs a public or accessible no-argument constructor; a missing class or constructor
		// fails the whole constructor with an exception.
		rabClass = loader.loadClass(className).getDeclaredConstructor().newInstance();
		
		this.loadMethod = rabClass;
		
		String pkey = geProtectKeyMd5();
		String lkey = getLicenceJarKey();
		key = pkey+lkey;
	}

	private String geProtectKeyMd5() throws NoSuchAlgorithmException, IOException{
		MethodInterface method = (MethodInterface) loadMethod;	
		return method.mds(protectKey);
	}

	private String getLicenceJarKey() throws NoSuchAlgorithmException, IOException{
		MethodInterface method = (MethodInterface) loadMethod;	
		return method.md(licenseJar);
	}

	public String encryptMessage(String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException {
		MethodInterface method = (MethodInterface) loadMethod;	
		// encryptMessage calls de and decryptMessage calls dd on the loaded object, each with the
		// combined key.
		return method.de(key, message);
	}

	public String decryptMessage(String message) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, NoSuchAlgorithmException {
		MethodInterface method = (MethodInterface) loadMethod;
		return method.dd(key, message);
	}

}
