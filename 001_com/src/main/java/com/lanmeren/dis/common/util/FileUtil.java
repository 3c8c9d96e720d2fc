/*
 * Copies a named file from one folder to another, creating the target folder and overwriting any
 * file already there, keeping the source's attributes; it can also delete a named file.
 */
package com.lanmeren.dis.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies and deletes the module jars between the service and work folders.
 */
public class FileUtil {

	private FileUtil() {
	}

	public static void copyfile(String fromDir, String toDir, String name) throws FileNotFoundException {
		File from = new File(fromDir, name);
		// A missing source raises FileNotFoundException before the target folder is created. Other
		// I/O failures become an unchecked IllegalStateException.
		if (!from.exists()) {
			throw new FileNotFoundException(from.getPath());
		}
		try {
			Files.createDirectories(new File(toDir).toPath());
			Files.copy(from.toPath(), new File(toDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot copy " + from + " to " + toDir, e);
		}
	}

	public static boolean deletefile(String dir, String name) {
		// Returns false when the file is absent or cannot be deleted.
		return new File(dir, name).delete();
	}
}
