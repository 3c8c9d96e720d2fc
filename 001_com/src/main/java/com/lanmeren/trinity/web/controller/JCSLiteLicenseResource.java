/*
 * Admin endpoints under /lite-license-resource that import, inspect and terminate a license
 * through an optional LicenseUtils bean. An upload is first stored through FileStorageAPI. It is
 * then copied as license.xml into temp/license/<uuid>, relative to the working directory, and
 * imported from there with a descriptor built from the configured PostgreSQL URL and credentials.
 * Finally the temporary directory is removed.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.FileStorageAPI;
import com.lanmeren.trinity.lib.util.LicenseUtils;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Secured("ROLE_ADMIN")
@RestController
@RequestMapping(path = "/lite-license-resource", produces = MediaType.APPLICATION_JSON_VALUE)
public class JCSLiteLicenseResource {

	@Value("${trinity.database.url}")
	private String dbUrl;

	@Value("${trinity.database.username}")
	private String dbUser;

	@Value("${trinity.database.password}")
	private String dbPass;

	/**
	 * Optional bean that stays null when no LicenseUtils exists, which is why each endpoint tests
	 * it before use.
	 */
	@Autowired(required = false)
	private LicenseUtils licenseUtils;

	private static final Logger log = LoggerFactory.getLogger(JCSLiteLicenseResource.class);

	@Autowired
	private FileStorageAPI fileStorageService;

	@PostMapping(path = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public ResponseEntity<?> upload(@RequestPart(name = "file") MultipartFile file) throws IOException {
		if (licenseUtils == null) { 
			return ResponseEntity.internalServerError().body("Cannot find LicenseUtils");
		}
		log.info("license content-type: {}", file.getContentType());
		String uuid = fileStorageService.saveMultipartFile(file);
		Path tempDirPath = Paths.get("temp/license/" + uuid);
		Files.createDirectories(tempDirPath);
		File uploadFile = fileStorageService.getFileByUID(uuid);
		// Only an exact Content-Type of text/xml is imported. Headers such as 'text/xml;
		// charset=UTF-8' or 'application/xml' do not match and yield 400.
		if ("text/xml".equals(file.getContentType())) {
			Files.copy(uploadFile.toPath(), tempDirPath.resolve("license.xml"));
			return importLicense(uuid);
		}
		return ResponseEntity.badRequest().build();
	}

	@GetMapping(path = "/get-system-info")
	public ResponseEntity<String> getSystemInfo() {
		if (licenseUtils == null) {
			return ResponseEntity.internalServerError().body("Cannot find LicenseUtils");
		}
		return ResponseEntity.ok(licenseUtils.GetSystemInfos());
	}

	@GetMapping(path = "/terminate-trinity")
	public ResponseEntity<String> truncateLicense() {
		if (licenseUtils == null) {
			// Unlike the other two endpoints, a missing LicenseUtils here throws
			// JCSRuntimeException instead of returning a 500 body.
			throw new JCSRuntimeException("Cannot load LicenseUtils");
		}
		return ResponseEntity.ok(licenseUtils.TruncateLicense(getDBInfo()));
	}

	private ResponseEntity<?> importLicense(@PathVariable("uuid") String uuid) {
		Integer success = null;
		try {
			Path tempDirPath = Paths.get("temp/license/" + uuid);
			// ImportLicenses receives the absolute path of the copied license.xml and the
			// descriptor from getDBInfo. The temp directory is deleted only after that call
			// returns, and an IOException in this block is logged, not rethrown.
			success = licenseUtils.ImportLicenses(tempDirPath.resolve("license.xml").toAbsolutePath().toString(),
					getDBInfo());
			delete(tempDirPath, false);
		} catch (IOException e) {
			log.warn(e.getMessage());
		}
		// A returned 1 means success and gives 200. Other returned values give a 500 with a fixed
		// message.
		if (success == 1) {
			return ResponseEntity.ok("Import Success!");
		} else {
			return ResponseEntity.internalServerError().body("Import failed!");
		}
	}

	private void delete(Path rootPath, boolean includeLinkedFile) throws IOException {
		FileVisitOption[] options = (includeLinkedFile ? new FileVisitOption[] { FileVisitOption.FOLLOW_LINKS }
				: new FileVisitOption[] {});
		if (Files.notExists(rootPath)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(rootPath, options)) {
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private String getDBInfo() {
		String prefix = "jdbc:postgresql://";
		String db[] = dbUrl.substring(prefix.length()).split("/");
		String dbHost = db[0].split(":")[0];
		String dbPort = db[0].split(":")[1];
		String dbName = db[1];
		return dbHost + "::" + dbPort + "::" + dbUser + "::" + dbPass + "::" + dbName + "::disable";
	}

}
