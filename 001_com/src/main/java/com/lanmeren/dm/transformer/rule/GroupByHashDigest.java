package com.lanmeren.dm.transformer.rule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of the group-by key of a record (MD5, as upper-case hex), so that groups are kept by a
 * short fixed-size key.
 */
public class GroupByHashDigest {

	private static final GroupByHashDigest INSTANCE = new GroupByHashDigest();

	public static GroupByHashDigest getInstance() {
		return INSTANCE;
	}

	public String getDigestHexString(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d)
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
