/*
 * Three kinds of token: named identities, definitions and rules.
 */
package com.lanmeren.md.parser;

public enum TokenType {
    IDENTITY,
    DEFINITION,
    RULE;
}
