/*
 * Shared lookup tables for the parser: the punctuation tokens tried in order to classify a single
 * punctuation character, and a registry of extra words resolved to identity tokens when no enum
 * constant has that name.
 */
package com.lanmeren.md.cobol.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cobol85Utils {
	/**
	 * Nested holder class, so the array is built only on first use of getPunctuationTokens().
	 */
	private static class PunctuationToke {
		private static final Cobol85IdentityToken[] PUNCTUATION_TOKENS = 
			new Cobol85IdentityToken[] {
			Cobol85IdentityToken.PUNCT_PERIOD, 
			Cobol85IdentityToken.PUNCT_L_PARENTHESES, 
			Cobol85IdentityToken.PUNCT_R_PARENTHESES,
			Cobol85IdentityToken.PUNCT_COMMA, 
			Cobol85IdentityToken.PUNCT_COLON, 
			Cobol85IdentityToken.PUNCT_DOLLARCHAR, 
			Cobol85IdentityToken.PUNCT_PLUS, 
			Cobol85IdentityToken.PUNCT_MINUS, 
			Cobol85IdentityToken.PUNCT_S_QUOTE, 
			Cobol85IdentityToken.PUNCT_D_QUOTE, 
			Cobol85IdentityToken.PUNCT_BACKSLASH,
			Cobol85IdentityToken.PUNCT_SLASH, 
			Cobol85IdentityToken.PUNCT_ASTERISK,
		};
	}

	private static Map<String, Cobol85IdentityToken> SPECIAL_IDENTITY_TOKENS = new ConcurrentHashMap<String, Cobol85IdentityToken>();

	public static Cobol85IdentityToken[] getPunctuationTokens() {
		// Returns the shared array itself, so changing its elements changes it for every caller.
		return PunctuationToke.PUNCTUATION_TOKENS;
	}

	/**
	 * The parser looks up upper-cased words, so only upper-case names are found; a repeated name
	 * replaces the earlier token.
	 */
	public static void registerCobol85IdentityToken(String name, Cobol85IdentityToken token) {
		SPECIAL_IDENTITY_TOKENS.put(name, token);
	}

	/**
	 * Throws instead of returning null; the parser uses that exception to fall back to punctuation
	 * splitting.
	 */
	public static Cobol85IdentityToken getCobol85IdentityToken(String name) throws IllegalArgumentException {
		Cobol85IdentityToken token = SPECIAL_IDENTITY_TOKENS.get(name);
		
		if (null == token) {
			throw new IllegalArgumentException("cannot find special token named: " + name);
		}

		return token;
	}
}
