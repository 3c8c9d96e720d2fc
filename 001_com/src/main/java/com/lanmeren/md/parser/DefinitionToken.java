/*
 * Token that is expanded into nested token rows and names its node class.
 */
package com.lanmeren.md.parser;

public interface DefinitionToken<T extends Node> extends Token {
    Token[][] getTokens();
    Class<? extends T> getNodeClass();
}
