/*
 * Checks transformer rules through the web service while a UIAP server started by
 * JFDServerMainTest answers them. The test points the disconfig row uiap/serverPort at the port of
 * a fresh DisHome before starting that server. It puts 19001 back in the finally block so later
 * tests see the row as before.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.dis.DisHome;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;
import com.lanmeren.trinity.jfdserver.JFDServerMainTest;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * The transform-rule check of the utility resource: the web service asks the UIAP server
 * (JFDServerMain), whose port it reads from disconfig uiap/serverPort.
 */
class UtilityResourceTest {

	/**
	 * The rule is URL-encoded because it holds parentheses, commas and spaces; the columnname
	 * parameter is repeated once for each column the rule refers to, name and qty.
	 */
	private static HttpResponse<String> check(String rule, String token) throws Exception {
		return TestWebService.call("POST", "/current/utility-resource/test-transformer-rule?rule="
				+ URLEncoder.encode(rule, StandardCharsets.UTF_8) + "&columnname=name&columnname=qty", null, token);
	}

	@Test
	void checksRulesThroughTheUiapServer() throws Exception {
		TestWebService.start();
		String token = TestWebService.token();
		DisHome home = new DisHome();
		setUiapPort(String.valueOf(home.port));
		Process server = JFDServerMainTest.start(home);
		try {
			HttpResponse<String> ok = check("concat(lower(name), qty)", token);
			assertEquals(200, ok.statusCode(), ok.body());
			// A valid rule is answered with the plain body true.
			assertEquals("true", ok.body());

			// The same rule without its closing parenthesis must fail with a message that mentions
			// parentheses.
			HttpResponse<String> bad = check("concat(lower(name), qty", token);
			assertNotEquals(200, bad.statusCode());
			assertTrue(bad.body().contains("parentheses"), bad.body());
		} finally {
			// The server process is ended and the port row restored even when an assertion above
			// fails.
			server.destroy();
			setUiapPort("19001");
		}
	}

	private static void setUiapPort(String port) throws Exception {
		try (Connection con = TestDatabase.connect();
				PreparedStatement ps = con.prepareStatement("UPDATE disconfig SET value = ? WHERE module = 'uiap' AND configname = 'serverPort'")) {
			ps.setString(1, port);
			ps.executeUpdate();
		}
	}
}
