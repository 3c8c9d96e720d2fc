package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;

import java.security.PublicKey;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

/**
 * Utility for Json Web Keys
 *
 */
public class JwkUtils {

    /**
     *
     * @param key
     * @param kid
     * @return PublicJsonWebKey
     * @throws ACException if Json Web Key generation fails
     */
    public static PublicJsonWebKey getPublicJwk(final PublicKey key, String kid) throws ACException {
        PublicJsonWebKey jwk;
        try {
            // The JWK type follows the key type. An unsupported key throws, and the error is
            // mapped to EAC31004 with the library message.
            jwk = PublicJsonWebKey.Factory.newPublicJwk(key);
            // A null kid leaves the JWK without a key id.
            jwk.setKeyId(kid);
            return jwk;
        } catch (JoseException ex) {
            throw new ACException(ex,ErrorCodes.EAC31004,ex.getMessage());
        }
    }

}
