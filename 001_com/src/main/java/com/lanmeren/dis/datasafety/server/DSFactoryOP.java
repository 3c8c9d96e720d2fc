/*
 * Defines four shared string constants: three short codes and an OK value.
 */
package com.lanmeren.dis.datasafety.server;

public class DSFactoryOP {
    public static final String UnCacheMaskClass="UCM";
    public static final String UnCacheEncryptClass="UCE";
    public static final String UnCacheTokenClass="UCT";
    public static final String OK="OK";
    
}
