package com.lanmeren.dm.transformer.rule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Digest of the group-by key of a record (MD5, as upper-case hex), so that groups are kept by a
 * short fixed-size key.
 */
public class GroupByHashDigest {

	private static final GroupByHashDigest INSTANCE = new GroupByHashDigest();

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static GroupByHashDigest getInstance() {
		return INSTANCE;
	}

	public String getDigestHexString(String text) {
		try {
			return HEX.formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
