/*
 * Hashes strings with SHA-256 into lowercase hex, optionally wrapped in a salt, and makes numeric
 * salts.
 */
package com.lanmeren.trinity.streamjob.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.bind.DatatypeConverter;

public class EncryptUtil {

	/**
	 * A 32-byte digest printed as hex is 64 characters long.
	 */
	public static final int SHA256_LENGTH = 64;

	public static String sha256(String target, String salt) {
		try {
			if(target == null) {
				return target;
			}
			if(salt != null && salt.length() > 0) {
				// The salt goes on both sides, so salt "12" and target "ab" hash the text
				// "12ab12".
				target = salt + target + salt;
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte digest[] = md.digest(target.getBytes(StandardCharsets.UTF_8));
			String digestHexString = DatatypeConverter.printHexBinary(digest).toLowerCase();
			return digestHexString;
		}
		catch(NoSuchAlgorithmException e) {
			return target;
		}
	}
	
	public static String genSalt() {
		StringBuilder sb = new StringBuilder();
		SecureRandom rand = new SecureRandom();
		// Each of the 16 characters is a digit from '0' to '9', so every salt has length 16.
		for(int i = 0; i < 16; i++) {
			sb.append((char)('0' + rand.nextInt(10)));
		}
		return sb.toString();
	}

}
