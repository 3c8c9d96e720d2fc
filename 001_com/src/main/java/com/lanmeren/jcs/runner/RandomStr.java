/*
 * Produces random strings from a 127-character alphabet. The alphabet holds the 62 ASCII digits
 * and letters, padded with randomly picked repeats of them, and each output character is one
 * SecureRandom pick from it.
 */
package com.lanmeren.jcs.runner;

import java.security.SecureRandom;
import java.util.Random;

public class RandomStr {
	/**
	 * Must be declared before alphanumeric, since static fields initialize in textual order and
	 * alphanumeric() uses rand.
	 */
	private static final Random rand = new SecureRandom();
	private static final char[] alphanumeric = alphanumeric();

	/**
	 * Generate the random alphanumeric string using {@link SecureRandom}.
	 * @param len
	 */
	public static String getRandomStr(int len) {
		StringBuffer sb = new StringBuffer();
		while (sb.length() < len) {
			// The remainder lies between -126 and 126, so Math.abs gives a valid index; a len of 0
			// or less returns an empty string.
			int index = Math.abs(rand.nextInt() % alphanumeric.length);
			sb.append(alphanumeric[index]);
		}
		return sb.toString();
	}

	private static char[] alphanumeric() {
		StringBuffer buf = new StringBuffer(127);

		// 0-9
		for (int i = 48; i <= 57; i++)
			buf.append((char) i);

		// A-Z
		for (int i = 65; i <= 90; i++)
			buf.append((char) i);

		// a-z
		for (int i = 97; i <= 122; i++)
			buf.append((char) i);

		// random
		while (buf.length() != 127) {
			// Pads by copying random characters already in the buffer, including earlier padding,
			// until the length is 127.
			buf.append(buf.charAt(Math.abs(rand.nextInt() % buf.length())));
		}
		return buf.toString().toCharArray();
	}
}
