package com.lanmeren.ac.token;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;

/**
 * <p>
 *     This class contains algorithm mappings for RFC7518-JWA.
 * </p>
 * Available JWE Encryption Methods:<p>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_128_CBC_HMAC_SHA_256}<br>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_192_CBC_HMAC_SHA_384}<br>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_256_CBC_HMAC_SHA_512}<br>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_128_GCM}<br>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_192_GCM}<br>
 * {@link ContentEncryptionAlgorithmIdentifiers#AES_256_GCM}<br>
 * <p><p>
 * Available JWE Key Algorithms:<p>
 *
 * {@link KeyManagementAlgorithmIdentifiers#RSA1_5}<br>
 * {@link KeyManagementAlgorithmIdentifiers#RSA_OAEP}<br>
 * {@link KeyManagementAlgorithmIdentifiers#RSA_OAEP_256}<br>
 * {@link KeyManagementAlgorithmIdentifiers#ECDH_ES}<br>
 * {@link KeyManagementAlgorithmIdentifiers#ECDH_ES_A128KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#ECDH_ES_A192KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#ECDH_ES_A256KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#A128KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#A192KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#A256KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#PBES2_HS256_A128KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#PBES2_HS384_A192KW}<br>
 * {@link KeyManagementAlgorithmIdentifiers#PBES2_HS512_A256KW}<br>
 *<p><p>
 * Available JWS Key Algorithms:<p>
 * {@link AlgorithmIdentifiers#HMAC_SHA256}<br>
 * {@link AlgorithmIdentifiers#HMAC_SHA384}<br>
 * {@link AlgorithmIdentifiers#HMAC_SHA512}<br>
 * {@link AlgorithmIdentifiers#ECDSA_USING_P256_CURVE_AND_SHA256}<br>
 * {@link AlgorithmIdentifiers#ECDSA_USING_P384_CURVE_AND_SHA384}<br>
 * {@link AlgorithmIdentifiers#ECDSA_USING_P521_CURVE_AND_SHA512}<br>
 * {@link AlgorithmIdentifiers#RSA_USING_SHA256}<br>
 * {@link AlgorithmIdentifiers#RSA_USING_SHA384}<br>
 * {@link AlgorithmIdentifiers#RSA_USING_SHA512}<br>
 * {@link AlgorithmIdentifiers#RSA_PSS_USING_SHA256}<br>
 * {@link AlgorithmIdentifiers#RSA_PSS_USING_SHA384}<br>
 * {@link AlgorithmIdentifiers#RSA_PSS_USING_SHA512}<br>
 * <p>
 * EC JWS Key Algorithm uses ECDSA algorithm and EC JWE Key Algorithm uses ECDH_ES_A128KW algorithm.
 */
public abstract class AlgorithmMapping {
    /**
     * This is used to convert char payloads to and from bytes in JweUtils.
     */
    protected static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    
    /**
     * EC keys sign with ES256 and wrap content keys with ECDH-ES+A128KW.
     */
    static final String EC_JWS_KEY_ALGORITHM = AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256;
    static final String EC_JWE_KEY_ALGORITHM = KeyManagementAlgorithmIdentifiers.ECDH_ES_A128KW;
    static final String HMAC_SHA256_JWS_KEY_ALGORITHM = AlgorithmIdentifiers.HMAC_SHA256;
    static final String RSA_USING_SHA256_JWS_KEY_ALGORITHM = AlgorithmIdentifiers.RSA_USING_SHA256;
    static final String PBES2_JWE_KEY_ALGORITHM = KeyManagementAlgorithmIdentifiers.PBES2_HS256_A128KW;
    static final String RSA1_5_JWE_KEY_ALGORITHM = KeyManagementAlgorithmIdentifiers.RSA1_5;
    
    /**
     * The access-token signing in AccessTokenUtils also uses RS256.
     */
    protected static final String DEFAULT_JWS_KEY_ALGORITHM = RSA_USING_SHA256_JWS_KEY_ALGORITHM;
    protected static final String DEFAULT_JWE_KEY_ALGORITHM = KeyManagementAlgorithmIdentifiers.RSA_OAEP_256;
    /**
     * This key algorithm is what JweUtils writes in the alg header when encrypting with byte keys.
     */
    protected static final String DEFAULT_JWE_AES_KEY_ALGORITHM = PBES2_JWE_KEY_ALGORITHM;
    protected static final String DEFAULT_JWE_ENCRYPTION_METHOD = ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256;
    /**
     * Decryption constraints come from these two constants and DEFAULT_JWE_AES_KEY_ALGORITHM.
     * Changing only the DEFAULT_ values would produce tokens that decryption rejects.
     */
    protected static final String JWE_KEY_ALGORITHM = KeyManagementAlgorithmIdentifiers.RSA_OAEP_256;
    protected static final String JWE_ENCRYPTION_METHOD = ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256;

    protected static final String DEFAULT_SECRET_KEY = "secret";
    protected static final String KEY_SPEC_RSA = "RSA";
    protected static final String KEY_SPEC_EC = "EC";
    protected static final String CHARSET_UTF8 = "UTF-8";

    /**
     * A new constraints object is built on each call.
     */
    protected static AlgorithmConstraints getDefaultJweEncryptionMethodConstraints() {
        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, JWE_ENCRYPTION_METHOD);
    }
    
    /**
     * Both RSA_OAEP_256 and PBES2_HS256_A128KW are permitted, so any JWE using either algorithm passes
     * this check.
     */
    protected static AlgorithmConstraints getDefaultJweKeyAlgorithmConstraints() {
    	return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
    			JWE_KEY_ALGORITHM,DEFAULT_JWE_AES_KEY_ALGORITHM);
    }
    
    protected static AlgorithmConstraints getDefaultJwsKeyAlgorithmConstraints() {
    	return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,DEFAULT_JWS_KEY_ALGORITHM);
    }
}
