/*
 * Compiles the sources of the neighbouring 002_cmd module into a jar, zips it with a licence file
 * and uploads the zip to the web service. The upload answers an identifier that names the stored
 * upload in each later PUT to its cmd endpoint. The commands run in the order IMPORT, STATUS,
 * CLEAN, DELETE, with DELETE last.
 */
package com.lanmeren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An admin uploads the licence tool (LicenseCMD.jar, built here from 002_cmd) with a licence file; the
 * web service runs the uploaded LicenseCmd, which refuses the licence without the licence library.
 */
class LicenseResourceTest {

	/**
	 * JUnit gives each test a new temporary folder here, so compiled classes from one run never
	 * mix with another's.
	 */
	@TempDir
	Path dir;

	/**
	 * Compiles every .java file found under the sources and packs the resulting class files into a
	 * jar held in memory.
	 */
	private byte[] licenseCmdJar() throws Exception {
		Path classes = Files.createDirectories(dir.resolve("classes"));
		List<String> sources;
		// The path is relative to the working directory, so the sibling sources are found only
		// when the test runs from the 001_com folder.
		try (Stream<Path> s = Files.walk(Path.of("../002_cmd/src/main/java"))) {
			sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).toList();
		}
		// The test's own class path goes to javac so the sources compile against the libraries
		// this build already has.
		List<String> args = new java.util.ArrayList<String>(List.of("-nowarn", "-d", classes.toString(), "-cp",
				System.getProperty("java.class.path")));
		args.addAll(sources);
		// A result of 0 means all sources compiled; the null streams leave the compiler's messages
		// on the standard streams.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(buf); Stream<Path> s = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the classes folder and use forward slashes as zip
				// entries need, so a\b\C.class on Windows becomes a/b/C.class.
				jar.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(p));
			}
		}
		return buf.toByteArray();
	}

	@Test
	void importIsRefusedWithoutLicenceLibrary() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("LicenseCMD.jar"));
			z.write(licenseCmdJar());
			z.putNextEntry(new ZipEntry("license.key"));
			// One record with classes SERVER-CONTROL and NUMBER-OF-JOB; the IMPORT below must
			// report it as the only record, unchanged, with no update or insert.
			z.write(("<records><record><class1>SERVER-CONTROL</class1><class2>NUMBER-OF-JOB</class2>"
					+ "<licensekey>x</licensekey></record></records>").getBytes(StandardCharsets.UTF_8));
		}
		HttpResponse<String> upload = TestWebService.upload("/current/license-resource/upload", "license.zip", "application/zip",
				zip.toByteArray());
		assertEquals(200, upload.statusCode(), upload.body());
		// The identifier comes back as a JSON string, so its quotes are removed before it goes
		// into the path.
		String uuid = upload.body().replace("\"", "");
		String path = "/current/license-resource/cmd/" + uuid;

		HttpResponse<String> imported = TestWebService.call("PUT", path, "{\"cmd\":\"IMPORT\"}", TestWebService.token());
		assertTrue(imported.body().contains("[Update:0] [Insert:0] [No Change:1]"), imported.body());
		assertTrue(TestWebService.call("PUT", path, "{\"cmd\":\"STATUS\"}", TestWebService.token()).body().contains("No license."));
		// CLEAN is expected to be refused with status 400, while the other commands are checked by
		// their bodies.
		assertEquals(400, TestWebService.call("PUT", path, "{\"cmd\":\"CLEAN\"}", TestWebService.token()).statusCode());
		assertEquals("deleted", TestWebService.call("PUT", path, "{\"cmd\":\"DELETE\"}", TestWebService.token()).body());
	}
}
