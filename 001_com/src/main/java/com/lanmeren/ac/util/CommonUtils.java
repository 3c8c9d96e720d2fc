package com.lanmeren.ac.util;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ACV;
import com.lanmeren.ac.ErrorCodes;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;

import javax.security.auth.login.CredentialExpiredException;

/**
 * Helpers shared by the access control classes.
 */
public final class CommonUtils {

    private static final HexFormat HEX = HexFormat.of();

    private CommonUtils() {
    }

    /**
     * Overwrites the array; null is ignored.
     */
    public static void wipe(char[] secret) {
        if (null != secret) {
            Arrays.fill(secret, '\0');
        }
    }

    public static void wipe(byte[] secret) {
        if (null != secret) {
            Arrays.fill(secret, (byte) 0);
        }
    }

    public static byte[] toBytes(char[] chars) {
        return toBytes(chars, StandardCharsets.UTF_8);
    }

    /**
     * Encodes without going through a String, and wipes the intermediate buffer.
     */
    public static byte[] toBytes(char[] chars, Charset charset) {
        if (null == chars) {
            return new byte[0];
        }
        final ByteBuffer buffer = charset.encode(CharBuffer.wrap(chars));
        final byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        return bytes;
    }

    public static char[] toChars(byte[] bytes, Charset charset) {
        if (null == bytes) {
            return new char[0];
        }
        final CharBuffer buffer = charset.decode(ByteBuffer.wrap(bytes));
        final char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), '\0');
        return chars;
    }

    /**
     * Compares in time that depends only on the lengths, not on where the arrays differ.
     */
    public static boolean slowEquals(byte[] a, byte[] b) {
        if (null == a || null == b) {
            return false;
        }
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Lower-case hex, two digits a byte. Null throws a NullPointerException.
     */
    public static String bytesToHex(byte[] bytes) {
        return HEX.formatHex(bytes, 0, bytes.length);
    }

    /**
     * True for a non-empty string of decimal digits, optionally signed, that fits a long.
     */
    public static boolean isNumeric(Object value) {
        if (null == value) {
            return false;
        }
        final String text = value.toString().trim();
        if (!text.matches("[-+]?\\d{1,18}")) {
            return false;
        }
        return true;
    }

    /**
     * The version of the {@link ACV} annotation on the class, 0 when it has none.
     */
    public static long getAnnotatedVersion(Class<?> type) {
        final ACV acv = null == type ? null : type.getAnnotation(ACV.class);
        return null == acv ? 0 : acv.version();
    }

    /**
     * The code of the error and the codes of all the access control errors suppressed in it, at any
     * depth.
     */
    public static EnumSet<ErrorCodes> collectErrorCodes(ACException error) {
        final EnumSet<ErrorCodes> codes = EnumSet.noneOf(ErrorCodes.class);
        collect(error, codes);
        return codes;
    }

    private static void collect(Throwable error, EnumSet<ErrorCodes> codes) {
        if (error instanceof ACException) {
            codes.add(((ACException) error).getErrorCode());
        }
        for (Throwable suppressed : error.getSuppressed()) {
            collect(suppressed, codes);
        }
    }

    /**
     * Turns an error that demands a credentials reset into a {@link CredentialExpiredException}
     * whose message is the reset token.
     */
    public static void checkResetCredentialsErrorCodeAndThrowsException(ACException error)
            throws CredentialExpiredException {
        if (collectErrorCodes(error).contains(ErrorCodes.EAC00010)) {
            throw new CredentialExpiredException(error.getResetCredentialsToken());
        }
    }
}
