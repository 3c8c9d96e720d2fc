package com.lanmeren.jcs.agent.filesource.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.StringTokenizer;

/**
 * A utility class to figure check sum.
 * 
 */
public class CheckSumUtil {
	// Algorithms
	public static final String SHA1 = "SHA1";
	public static final String MD5 = "MD5";

	/** Create a check sum file for a file. */
	public static void writeCheckSum(String srcFile, String chkFile, String alg)
			throws Exception {
		// Create message digest object for SHA1/MD5
		MessageDigest sha = MessageDigest.getInstance(alg);
		// The stored key is lowercase hex with no trailing newline.
		String checkSum = calculateHash(sha, srcFile);
		// Open a new text file.
		FileWriter w = new FileWriter(chkFile);
		try {
			// Write the hash into check sum file.
			w.write(checkSum);
		} finally {
			// Close it.
			w.close();
		}
	} // writeCheckSum

	/** Test a file against its check sum file. */
	public static boolean testCheckSum(String srcFile, String chkFile, String alg)
			throws Exception {
		// Update algorithms
		if ("M".equalsIgnoreCase(alg)) {
			// "M" and "S" are shorthands; any other name goes unchanged to
			// MessageDigest.getInstance, which rejects unknown algorithms.
			alg = MD5;
		} else if ("S".equalsIgnoreCase(alg)) {
			alg = SHA1;
		}

		File src = new File(srcFile);
		if (!src.exists()) {
			throw new FileNotFoundException("Source file : '" + srcFile
					+ "' not found!");
		}
		File chk = new File(chkFile);
		if (!chk.exists()) {
			throw new FileNotFoundException("Check sum file : '" + chkFile
					+ "' not found!");
		}
		// An empty check sum file fails here rather than being compared as an empty key.
		if (chk.length() == 0) {
			throw new Exception("Check sum file : '" + chkFile + "' is empty.");
		}

		// Create message digest object for SHA or MD5
		MessageDigest dg = MessageDigest.getInstance(alg);
		// Open the check sum file.
		char[] sz = new char[128];

		FileReader r = null;
		int szLen = 0;
		try {
			r = new FileReader(chkFile);
			// One read of up to 128 chars, enough for a 40-char SHA1 or 32-char MD5 hex key.
			szLen = r.read(sz);
		} finally {
			if (r != null)
				r.close();
		}
		// Take the first check sum key in the file.
		String sum1 = new String(sz, 0, szLen).toUpperCase();

		// Only the first whitespace-separated token counts, so "<hash> name.xml" still matches;
		// both sides are uppercased so hex case does not matter.
		StringTokenizer s = new StringTokenizer(sum1);
		if (s.hasMoreTokens()) {
			sum1 = s.nextToken();
		}
		// Calculate the other check sum.
		String sum2 = calculateHash(dg, srcFile).toUpperCase();
		// Compare two check sum keys.
		return sum1.equals(sum2);
	} // testCheckSum

	/** Calculate hash with algorithm on a file. */
	public static String calculateHash(MessageDigest algorithm, String fileName)
			throws Exception {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DigestInputStream dis = null;

		try {
			// Open a stream
			fis = new FileInputStream(fileName);
			// Open a bufferred stream
			bis = new BufferedInputStream(fis);
			// Open a digest stream
			dis = new DigestInputStream(bis, algorithm);

			// Read stream untill the end of stream.
			while (dis.read() != -1)
				;

			// Create the hash byte array.
			byte[] hash = algorithm.digest();

			// digest() also resets the MessageDigest, so the same instance can hash the next file.
			return byteArray2Hex(hash);
		} finally {
			if (dis != null)
				dis.close();
			if (bis != null)
				bis.close();
			if (fis != null)
				fis.close();
		}
	} // calculateHash

	/** Transform the byte array to a readable hex string. */
	private static String byteArray2Hex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// Negative bytes print unsigned with two digits: -1 gives "ff", 10 gives "0a".
			formatter.format("%02x", b);
		}
		return formatter.toString();
	} // byteArray2Hex

	// ---------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		String fileName = "C:/temp/1.xml";
		MessageDigest sha1 = MessageDigest.getInstance(SHA1);
		MessageDigest md5 = MessageDigest.getInstance(MD5);

		System.out.println(calculateHash(sha1, fileName));
		System.out.println(calculateHash(md5, fileName));
	} // main
}
