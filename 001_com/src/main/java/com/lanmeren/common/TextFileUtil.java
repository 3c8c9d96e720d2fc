/*
 * Reads a whole file or replaces it as UTF-8 text in one call. Writing creates the file or
 * truncates it. Malformed bytes on read become replacement characters.
 */
package com.lanmeren.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads and writes a whole text file in UTF-8.
 */
public class TextFileUtil {

	private TextFileUtil() {
	}

	public static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	public static void write(String file, String text) throws IOException {
		Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
	}
}
