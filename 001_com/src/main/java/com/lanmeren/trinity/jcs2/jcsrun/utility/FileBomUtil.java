/*
 * Detects a byte order mark by reading up to four bytes of the file once, in the constructor.
 * Afterwards it reports the matched charset and opens fresh streams that skip the mark's length.
 * With no match, encoding stays null and bomLength stays 0.
 */
package com.lanmeren.trinity.jcs2.jcsrun.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the byte order mark of a file (UTF-8, UTF-16BE/LE, UTF-32BE/LE): its charset, and a
 * stream of the file that starts after the mark.
 */
public class FileBomUtil {

	/**
	 * The four-byte entries come first because each begins with the bytes of a two-byte entry, and
	 * the first match wins.
	 */
	private static final Object[][] BOMS = {
			{ new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }, "UTF-32BE" },
			{ new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }, "UTF-32LE" },
			{ new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "UTF-8" },
			{ new byte[] { (byte) 0xFE, (byte) 0xFF }, "UTF-16BE" },
			{ new byte[] { (byte) 0xFF, (byte) 0xFE }, "UTF-16LE" } };

	private final File file;
	private String encoding;
	private int bomLength;

	public FileBomUtil(File file) throws IOException {
		this.file = file;
		byte[] head = new byte[4];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			n = in.readNBytes(head, 0, 4);
		}
		for (Object[] bom : BOMS) {
			byte[] b = (byte[]) bom[0];
			// The n >= b.length test keeps the unread, zero-filled tail of head from matching when
			// the file is short.
			if (n >= b.length && startsWith(head, b)) {
				encoding = (String) bom[1];
				bomLength = b.length;
				break;
			}
		}
	}

	private static boolean startsWith(byte[] head, byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (head[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean hasBOM() {
		return encoding != null;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Each call opens a new stream, which the caller must close.
	 */
	public InputStream getSkipBomInputStream() throws IOException {
		InputStream in = new FileInputStream(file);
		in.skipNBytes(bomLength);
		return in;
	}
}
