/*
 * Any element of a parser grammar, classified by its TokenType.
 */
package com.lanmeren.md.parser;

public interface Token {
    TokenType getType();
}
