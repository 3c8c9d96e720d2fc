package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Credentials sent to an RPC server encrypted for it: a JWE (see {@link JweUtils}) whose key is the
 * SHA-256 digest of the server's name and whose payload is the user name, a line feed and the
 * secret.
 */
public final class JwtRpcServerUtils {

    private JwtRpcServerUtils() {
    }

    static byte[] getServerKey(String serverName) throws ACException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(serverName.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new ACException(e, ErrorCodes.EAC33001);
        }
    }

    /**
     * Decrypts credentials sent to the named server.
     */
    public static UsernamePasswordCredentials getCredentials(String jwe, String serverName) throws ACException {
        final char[] payload = JweUtils.getDecrptedToken(getServerKey(serverName), jwe);
        try {
            int separator = -1;
            for (int i = 0; i < payload.length && separator < 0; i++) {
                if (payload[i] == '\n') {
                    separator = i;
                }
            }
            if (separator < 0) {
                throw new ACException(ErrorCodes.EAC60003);
            }
            return new UsernamePasswordCredentials(new String(payload, 0, separator),
                    Arrays.copyOfRange(payload, separator + 1, payload.length));
        } finally {
            CommonUtils.wipe(payload);
        }
    }
}
