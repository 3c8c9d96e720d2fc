/*
 * Creates, parses and checks version 2 credentials. One constructor hashes a new secret with a
 * fresh salt, one parses the stored text and one builds a dummy. isEquals rehashes a candidate
 * with the stored salt, iteration count and hash length, then compares the two. toString gives the
 * stored text, e.g. four '$'-separated parts starting with "v2", and destroy wipes the salt and
 * hash arrays.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * A version 2 credential: a PBKDF2 hash with its own random salt, written as
 * <code>v2$iterations$salt$hash</code> (salt and hash in Base64).
 */
final class V2 implements Destroyable {

    private static final String PREFIX = "v2";
    private static final String SALT_ALGORITHM = "SHA1PRNG";
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int SALT_BYTES = 32;
    private static final int HASH_BYTES = 32;
    /**
     * Used only for new hashes; parsed credentials keep their own count, so changing this leaves
     * stored hashes checkable.
     */
    private static final int ITERATIONS = 20000;

    private int iterations;
    private byte[] salt;
    private byte[] hash;
    private boolean destroyed;

    /**
     * A credential no secret matches, to spend the same time on an unknown user.
     */
    V2() {
        // Uses the normal iteration count so isEquals against this object costs as much as against
        // a real credential.
        this.iterations = ITERATIONS;
        this.salt = new byte[SALT_BYTES];
        this.hash = new byte[HASH_BYTES];
    }

    /**
     * Reads a stored credential.
     */
    V2(final String hashed) throws ACException {
        // The '$' is escaped because split takes a regular expression. A null input gives zero
        // parts and is rejected like "v1$..." or "v2$abc$x$y".
        final String[] parts = null == hashed ? new String[0] : hashed.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0]) || !CommonUtils.isNumeric(parts[1])) {
            throw new ACException(ErrorCodes.EAC20001, "unreadable credentials.");
        }
        try {
            // A count passing isNumeric can still overflow int; the NumberFormatException is an
            // IllegalArgumentException and becomes EAC20001.
            this.iterations = Integer.parseInt(parts[1]);
            // Malformed Base64 also throws IllegalArgumentException, reported the same way.
            this.salt = Base64.getDecoder().decode(parts[2]);
            this.hash = Base64.getDecoder().decode(parts[3]);
        } catch (IllegalArgumentException e) {
            throw new ACException(e, ErrorCodes.EAC20001);
        }
    }

    /**
     * Hashes a new secret with a new salt.
     */
    V2(final char[] secret) throws ACException {
        this.iterations = ITERATIONS;
        try {
            this.salt = LocalUtilsV2.salt(SALT_ALGORITHM, SALT_BYTES);
            this.hash = LocalUtilsV2.hash(secret, salt, iterations, HASH_BYTES, HASH_ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.EAC60004);
        }
    }

    boolean isEquals(final char[] secret) throws ACException {
        final byte[] computed;
        try {
            // A null secret is hashed as empty. The output length follows the stored hash, so a
            // stored hash of another length is compared at its own size.
            computed = LocalUtilsV2.hash(null == secret ? new char[0] : secret, salt, iterations, hash.length,
                    HASH_ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.EAC60004);
        }
        try {
            return CommonUtils.slowEquals(hash, computed);
        } finally {
            // The computed bytes are wiped whether the comparison returns or throws.
            CommonUtils.wipe(computed);
        }
    }

    @Override
    public String toString() {
        final Base64.Encoder encoder = Base64.getEncoder();
        return PREFIX + "$" + iterations + "$" + encoder.encodeToString(salt) + "$" + encoder.encodeToString(hash);
    }

    @Override
    public void destroy() throws DestroyFailedException {
        CommonUtils.wipe(salt);
        CommonUtils.wipe(hash);
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
