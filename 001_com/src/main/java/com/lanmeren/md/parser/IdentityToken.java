/*
 * Token identified by its name characters and matched against given characters.
 */
package com.lanmeren.md.parser;

public interface IdentityToken extends Token {
    char[] getNameCharArray();
    boolean match(final char... src);
}
