package com.lanmeren.jcs.server.utility;

import java.util.UUID;

/*
 * This class helps to generate a random UUID.
 * 
 * */
public class UUIDGenerator {
    /**
     * Returns the standard 36-character hyphenated form of a random UUID.
     */
    public static synchronized String generate() {
        return UUID.randomUUID().toString();
    }
}
