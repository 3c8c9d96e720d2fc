/*
 * Stores uploaded multipart files in a local temp directory under random UUID names and records
 * each one in an in-memory map, so later callers can fetch the File by that name. The directory is
 * emptied at startup and the map starts empty, so uids handed out before a restart no longer
 * resolve.
 */
package com.lanmeren.trinity.lib.api;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class FileStorageAPI {

	private Path tempDirPath = Paths.get("temp");
	private ConcurrentHashMap<String, File> files = new ConcurrentHashMap<>();
	
	@PostConstruct
	private void init() throws IOException {
		// clean files
		if (Files.exists(tempDirPath)) {
			if (Files.isDirectory(tempDirPath)) {
				// Reverse path order deletes children before their parent directories, because
				// File.delete cannot remove a non-empty directory.
				Files.walk(tempDirPath)
				.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);
			} else {
				// A plain file named temp is removed so that the directory can be created in its
				// place.
				Files.delete(tempDirPath);
			}
		}
		
		Files.createDirectories(tempDirPath).toFile().deleteOnExit();
	}

	public String saveMultipartFile(MultipartFile file) throws IOException {
		// The random name serves as both the stored file name and the uid returned to the caller.
		final String randomFileName = UUID.randomUUID().toString();
		final File randomFile = new File(tempDirPath.toFile(), randomFileName);
		randomFile.deleteOnExit();

		try (InputStream is = file.getInputStream()) {
			// Files.copy fails if the target already exists, and the map entry is added only after
			// the copy succeeds.
			Files.copy(is, randomFile.toPath());
			
			files.put(randomFileName, randomFile);
			
			return randomFileName;
		}
	}
	
	public File getFileByUID(String fileUid) {
		// Returns null for any uid not saved since startup.
		return files.get(fileUid);
	}
}
