/*
 * Runs LicenseManager.main in this JVM with System.out swapped for a buffer and checks what it
 * prints. Called with no arguments it prints a usage text that names -gen; -gen and -dmp each
 * report failure, and -gen writes no output file.
 */
package com.lanmeren.dis.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DIS licence tool, with the licence library's stand-in, which neither makes nor reads a licence. */
class LicenseManagerTest {

	@TempDir
	Path dir;

	/**
	 * The original System.out is put back in finally even when main throws, so later tests keep
	 * their console; the buffer is read only after that.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			LicenseManager.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	void generateAndDumpAreRefused() throws Exception {
		assertTrue(run().contains("LicenseManager -gen"));
		Path key = Files.writeString(dir.resolve("key.xml"), "<license><jcs value=\"x\"/></license>");
		Path out = dir.resolve("license.key");
		String jar = dir.resolve("license.jar").toString();
		assertTrue(run("-gen", key.toString(), "-o", out.toString(), "-k", "k", "-l", jar).contains("Create license key failed."));
		assertTrue(Files.notExists(out));
		assertTrue(run("-dmp", jar).contains("License dump failed."));
	}
}
