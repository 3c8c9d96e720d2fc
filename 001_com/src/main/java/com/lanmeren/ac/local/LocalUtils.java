package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 credentials: the secret keyed with the application key (HMAC-SHA256, hex).
 */
public final class LocalUtils {

    private static final String ALGORITHM = "HmacSHA256";

    private LocalUtils() {
    }

    /**
     * The stored form of the secret under the key; the same secret and key always give the same
     * value.
     */
    public static String encrypt(char[] secret, String key) throws ACException {
        final byte[] keyBytes = (null == key || key.isEmpty() ? "trinity" : key).getBytes(StandardCharsets.UTF_8);
        final byte[] data = CommonUtils.toBytes(secret);
        try {
            final Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(keyBytes, ALGORITHM));
            return CommonUtils.bytesToHex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.EAC60004);
        } finally {
            CommonUtils.wipe(data);
        }
    }
}
