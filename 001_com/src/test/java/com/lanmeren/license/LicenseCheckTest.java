/*
 * Calls three stream licence-check endpoints of the running web service as the shipped user and
 * checks their plain-text answers with no licence installed: validation is false, the job licence
 * count is 0, and a count of 1 already counts as capped.
 */
package com.lanmeren.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The web service's licence checks, with no licence installed. */
class LicenseCheckTest {

	/**
	 * Fails on any status but 200, with the body as the failure message, and returns the body as
	 * sent, without the quote stripping of TestWebService.ok.
	 */
	private static String get(String path) throws Exception {
		HttpResponse<String> response = TestWebService.call("GET", "/current" + path, null);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	@Test
	void streamChecksRefuseWithoutLicence() throws Exception {
		assertEquals("false", get("/stream-license-check-resource/validate-stream-license"));
		assertEquals("0", get("/stream-license-check-resource/get-job-license-count"));
		assertEquals("true", get("/stream-license-check-resource/is-job-count-capped-with-count/1"));
	}
}
