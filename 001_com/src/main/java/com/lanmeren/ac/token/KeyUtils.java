package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The RSA key pair that signs and verifies access tokens. It is made once per process, so access
 * tokens are valid in the process that issued them.
 */
final class KeyUtils {

    private static final int KEY_SIZE = 2048;

    private static KeyPair keyPair;

    private KeyUtils() {
    }

    private static synchronized KeyPair getKeyPair() throws ACException {
        if (null == keyPair) {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(KEY_SIZE);
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new ACException(e, ErrorCodes.EAC33001);
            }
        }
        return keyPair;
    }

    static PrivateKey getJwePrivateKey() throws ACException {
        return getKeyPair().getPrivate();
    }

    static PublicKey getJwePublicKey() throws ACException {
        return getKeyPair().getPublic();
    }
}
