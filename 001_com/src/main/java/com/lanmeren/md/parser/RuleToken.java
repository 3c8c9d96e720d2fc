/*
 * Rule markers that are placed inside token rows; every one reports the RULE type.
 */
package com.lanmeren.md.parser;

public enum RuleToken implements Token {
    RULE_MUST,
    RULE_CHOICE,
    RULE_OPTIONAL,
    RULE_ANY,
    RULE_EXCLUDE_ANY;

    @Override public TokenType getType() {
        return TokenType.RULE;
    }
}
