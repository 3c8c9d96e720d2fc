/*
 * Declares five string constants, each holding an upper-case data-protection operation word.
 */
package com.lanmeren.dis.datasafety.server;

public interface DSType {
    public static final String MAKSING = "MASKING";
    public static final String ENCRYPT = "ENCRYPT";
    public static final String DECRYPT = "DECRYPT";
    public static final String TOKEN = "TOKEN";
    public static final String DETOKEN = "DETOKEN";
}
