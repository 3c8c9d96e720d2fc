/*
 * Holds an access token and an optional salt. Destroy zeroes the salt array in place and drops the
 * token, so getToken then returns an empty string.
 */
package com.lanmeren.ac;

import java.util.Arrays;

import javax.security.auth.DestroyFailedException;

/**
 * An access token, with the salt of its refresh token when the store keeps one.
 */
public final class JwtCredentials implements Credentials {

    private static final long serialVersionUID = -2390386011964738652L;

    private String token;

    private byte[] salt;

    private boolean destroyed = false;

    public JwtCredentials(String token) {
        this.token = token;
    }

    public String getToken() {
        // A null token, as after destroy, reads as an empty string rather than null.
        return token == null ? "" : token;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    @Override
    public void destroy() throws DestroyFailedException {
        if (null != salt) {
            // setSalt keeps the caller's array, so the caller's copy is zeroed too.
            Arrays.fill(salt, (byte) 0);
        }
        token = null;
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
