package com.lanmeren.ac.local;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LocalUtilsV2 {

	private LocalUtilsV2() {

	} // LocalUtilsV2

	/**
	 * Randomly a sequences of bytes by specific algorithm and length in number of
	 * bytes
	 * 
	 * @param algorithm pseudo random number generator (PRNG) that generate the
	 *                  sequences of bytes
	 * @param bytes     length of bytes to be generated
	 * @return salt a sequences of randomlyized bytes
	 * @throws NoSuchAlgorithmException when the algorithm is not available
	 */
	static byte[] salt(final String algorithm, final int bytes) throws NoSuchAlgorithmException {
		final SecureRandom sr = SecureRandom.getInstance(algorithm);
		final byte[] salt = new byte[bytes];
		sr.nextBytes(salt);
		return salt;
	} // salt

	static byte[] hash(final char[] secret, final byte[] salt, final int iterationCount, final int bytes,
			final String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
		final PBEKeySpec spec = new PBEKeySpec(secret, salt, iterationCount, bytes * 8);
		try {
			final SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			return factory.generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	} // hash

} // LocalUtilsV2
