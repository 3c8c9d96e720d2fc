/*
 * Rewrites text by greedy longest-match lookup in a table. Single-character keys map to an array
 * holding their translation and the longest phrase length that starts with that character, while
 * longer keys map straight to a translated String. putPhrase keeps that length current, and
 * translate uses it as the widest window to try first.
 */
package com.lanmeren.dm.transformer.rule;

import java.util.HashMap;

class ConvertMap extends HashMap<String, Object> {

	public String getValue(String key) {
		if (key.length() == 1) {
			Object[] val = (Object[]) super.get(key);
			return val == null ? null : (String) val[0];
		} else
			return (String) super.get(key);
	}

	public int getMaxPhraseLen(String key) {
		if (key.length() == 1) {
			Object[] val = (Object[]) super.get(key);
			return val == null ? 0 : ((Integer) val[1]).intValue();
		} else
			return 0;
	}

	public void putWord(String key, String val, int length) {
		if (key.length() != 1) {
			System.out.println("putWord error: [" + key + "," + val + "]");
			return;
		}
		put(key, new Object[] { val, length });
	}

	public void putPhrase(String phrase, String trPhrase) {
		if (phrase.length() == 1) {
			System.out.println("putPhrase error: [" + phrase + "," + trPhrase
					+ "]");
			return;
		}
		// If the first character has no entry, it gets an identity entry of length 1, so translate
		// can look up its phrase length.
		String word = phrase.substring(0, 1);
		try {
			Object[] val = (Object[]) super.get(word);
			if (val == null) {
				putWord(word, word, 1);
				val = (Object[]) super.get(word);
			}
			val[1] = Math.max(phrase.length(), ((Integer) val[1])
					.intValue());
			put(phrase, trPhrase);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("==>" + phrase + "\t" + trPhrase);
		}

	}

	public String translate(String text) {
		StringBuilder ret = new StringBuilder();
		int i = 0;

		while (i < text.length()) {
			String chara = text.substring(i, i + 1);
			int len = getMaxPhraseLen(chara);
			len = Math.min(len, (text.length() - i));
			// try the longest known phrase starting at i first
			for (; len >= 1; len--) {
				String key = text.substring(i, i + len);
				String value = getValue(key);
				if (value != null) {
					ret.append(value);
					i = i + len;
					break;
				}
			}
			// len ends at 0 when nothing matched, so the character is copied as is; with "ab"
			// mapped to "X", "abc" becomes "Xc".
			if (len < 1) {
				ret.append(chara);
				i++;
			}
		}

		return ret.toString();
	}

}
