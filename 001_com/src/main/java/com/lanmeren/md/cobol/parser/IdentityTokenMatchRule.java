/*
 * Three constants naming how an identity token is matched against a word.
 */
package com.lanmeren.md.cobol.parser;

public enum IdentityTokenMatchRule {
	MATCH_BY_NAME,
	MATCH_BY_PATTERN,
	MATCH_NAME_WITH_HYPHEN,
}
