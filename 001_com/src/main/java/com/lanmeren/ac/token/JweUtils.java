package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.keys.AesKey;
import org.jose4j.lang.JoseException;

/**
 * Generate JWE ({@link JsonWebEncryption}) and their CompactSerialization.
 * 
 * <p>
 * For randomly generated PBKDF salt, SHA1PRNG algorithm is used.
 *
 */
public final class JweUtils extends AlgorithmMapping {
    public static final String JWE_HEADER_TYPE_JWT = "JWT";

    /**
     * getInstance throws NoSuchAlgorithmException, which is a GeneralSecurityException, if no
     * provider offers SHA1PRNG.
     */
    private static final String SALT_ALGORITHMS = "SHA1PRNG";
    /**
     * This is a byte count, so the default key is 128 bytes.
     */
    public static final int DEFAULT_KEY_SIZE = 128;

    public static byte[] getRandomKey(int size) throws GeneralSecurityException {
        SecureRandom sr = SecureRandom.getInstance(SALT_ALGORITHMS);
        // size is in bytes, and a negative size throws NegativeArraySizeException.
        byte[] bytes = new byte[size];
        sr.nextBytes(bytes);
        return bytes;
    }

    public static byte[] getRandomKey() throws GeneralSecurityException {
        return getRandomKey(DEFAULT_KEY_SIZE);
    }

    /**
     * The bytes are the PBES2 password, and the content is encrypted with A128CBC-HS256. Setting
     * constraints on the encrypt side makes a header outside the permitted set fail here.
     */
    private static String getDefaultJweSetting(final byte[] bytes,final JsonWebEncryption jwe) throws ACException {
        Key key = new AesKey(bytes);
        jwe.setAlgorithmHeaderValue(DEFAULT_JWE_AES_KEY_ALGORITHM);
        jwe.setEncryptionMethodHeaderParameter(DEFAULT_JWE_ENCRYPTION_METHOD);
        jwe.setAlgorithmConstraints(getDefaultJweKeyAlgorithmConstraints());
        jwe.setContentEncryptionAlgorithmConstraints(getDefaultJweEncryptionMethodConstraints());
        // The payload is compressed before encryption.
        jwe.enableDefaultCompression();
        jwe.setKey(key);
        try {
            return jwe.getCompactSerialization();
        } catch (JoseException ex) {
            throw new ACException(ex,ErrorCodes.EAC31002);
        }
    }

    /**
     * Generates nested JWT with the given jwt.
     * 
     * @param bytes that are used for the JWE key
     * @param jwt                to encrypt
     * @return nested JWT as a string
     * @throws ACException could happen before or during the JWE generation
     */
    public static String getNestedJwt(final byte[] bytes, final String jwt)
            throws ACException {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(jwt);
        // remember payload content is a JWT itself
        jwe.setContentTypeHeaderValue(JWE_HEADER_TYPE_JWT);
        return getDefaultJweSetting(bytes,jwe);
    }
    
    /**
     * Generates JWE CompactSerialization with given JSON webtoken (payload)
     * @param bytes      for secret key used for encryption
     * @param payload   with that JWE will be generated
     * @return JWE Compact Serialization
     * @throws ACException 
     */
    public static String getEncryptedToken(final byte[] bytes,final char[] payload)
            throws ACException {
		JsonWebEncryption jwe = new JsonWebEncryption();
		// The chars are encoded as UTF-8 before encryption.
		jwe.setPlaintext(CommonUtils.toBytes(payload, DEFAULT_CHARSET));
        return getDefaultJweSetting(bytes, jwe);    
    }
    
    /**
     * Decrypt the JWT token if it is encrypted using {@link 
     * JweUtils#getEncryptedToken(byte[], char[])}
     * 
     * @param bytes
     * @param token JWE CompactSerialization
     * @return   JSON web token
     * @throws ACException
     */
	public static char[] getDecrptedToken(final byte[] bytes,
			final String token) throws ACException {
        // The key bytes must equal those used in getEncryptedToken.
        Key key = new AesKey(bytes);
		JsonWebEncryption jwe = new JsonWebEncryption();
		// Only the algorithms permitted in AlgorithmMapping are accepted. Any other header fails
		// with EAC31002.
		jwe.setAlgorithmConstraints(getDefaultJweKeyAlgorithmConstraints());
		jwe.setContentEncryptionAlgorithmConstraints(getDefaultJweEncryptionMethodConstraints());
		jwe.enableDefaultCompression();
		jwe.setKey(key);
		byte[] payload;
		try {
			// Parse, constraint and decryption failures all map to EAC31002.
			jwe.setCompactSerialization(token);
			payload = jwe.getPlaintextBytes();
		} catch (JoseException ex) {
            throw new ACException(ex, ErrorCodes.EAC31002);
        }
		return CommonUtils.toChars(payload, DEFAULT_CHARSET);
	}
}
