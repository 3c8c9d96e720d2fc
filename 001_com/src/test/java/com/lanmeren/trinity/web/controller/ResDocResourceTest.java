/*
 * Writes one resource document and one help text for a made-up module straight into the database,
 * then reads both back through the running web service. It also checks that a module name of 31
 * characters is refused with a client or server error.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The resource documents and their help. */
class ResDocResourceTest {

	@Test
	void servesTheDocumentsOfAModule() throws Exception {
		try (Connection con = TestDatabase.connect(); Statement st = con.createStatement()) {
			// Old rows for the module are deleted first so a rerun does not add a second document
			// under the same key.
			st.execute("DELETE FROM resdoc WHERE module = 'h8mod'");
			st.execute("DELETE FROM help.resdochelp WHERE module = 'h8mod'");
			st.execute("INSERT INTO resdoc (module, resname, langcode, document) VALUES ('h8mod', 'job', 'en', 'the job doc')");
			st.execute("INSERT INTO help.resdochelp (module, resname, langcode, document) VALUES ('h8mod', 'job', 'en', 'the job help')");
		}
		// The service is started after the rows are written, and the token fetched here is sent
		// with each call.
		TestWebService.start();
		String token = TestWebService.token();
		HttpResponse<String> doc = TestWebService.call("GET", "/current/resdoc-resource/visit-by-module-langcode?module=h8mod&langcode=en", null, token);
		assertEquals(200, doc.statusCode(), doc.body());
		assertTrue(doc.body().contains("the job doc"), doc.body());
		HttpResponse<String> help = TestWebService.call("GET", "/current/resdoc-help-resource/visit-by-module-and-langcode?module=h8mod&langcode=en", null, token);
		assertEquals(200, help.statusCode(), help.body());
		assertTrue(help.body().contains("the job help"), help.body());

		// A module name of 31 repeated letters must be rejected; any status of 400 or above counts
		// as a pass.
		HttpResponse<String> tooLong = TestWebService.call("GET", "/current/resdoc-resource/visit-by-module-langcode?module="
				+ "m".repeat(31) + "&langcode=en", null, token);
		assertTrue(tooLong.statusCode() >= 400, tooLong.body());
	}
}
