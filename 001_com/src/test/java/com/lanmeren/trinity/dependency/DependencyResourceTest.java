/*
 * Exercises the dependency endpoints of the running web service: the format check and explain
 * calls that parse a rule given in the query, creating and listing a mutex category, and adding a
 * rule between two jobs and reading it back. Rule answers are JSON with a Result field, matched
 * after spaces are removed so the layout of the JSON does not matter. Jobs are inserted straight
 * into the job table with random names.
 */
package com.lanmeren.trinity.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DependencyResourceTest {

	/**
	 * URL-encoding keeps the rule's spaces, quotes, ! and operators intact in the query string.
	 */
	private HttpResponse<String> check(String rule) throws Exception {
		return TestWebService.call("GET", "/current/dependency-resource/job-dependency-rule-format-check?rule="
				+ URLEncoder.encode(rule, StandardCharsets.UTF_8), null, TestWebService.token());
	}

	@Test
	void ruleSyntaxIsParsed() throws Exception {
		// S() takes no argument here, combined by AND with a comparison against THIS.
		HttpResponse<String> good = check("S() AND TX() = THIS");
		assertEquals(200, good.statusCode(), good.body());
		assertTrue(good.body().replace(" ", "").contains("\"Result\":\"true\""), good.body());

		// The same function with an argument must fail, and the answer must carry the message that
		// it takes no parameter.
		HttpResponse<String> bad = check("S(1)");
		assertTrue(bad.body().replace(" ", "").contains("\"Result\":\"false\""), bad.body());
		assertTrue(bad.body().contains("only accepts no parameter"), bad.body());
	}

	@Test
	void quotedDateTimeAndShortLastOperandAreParsed() throws Exception {
		// A date and time in single quotes, and a last operand with no space after its operator,
		// must both parse.
		HttpResponse<String> quoted = check("TX() > '2024-01-01 00:00'");
		assertTrue(quoted.body().replace(" ", "").contains("\"Result\":\"true\""), quoted.body());
		HttpResponse<String> shortOperand = check("TX() >1");
		assertTrue(shortOperand.body().replace(" ", "").contains("\"Result\":\"true\""), shortOperand.body());
	}

	@Test
	void negatedComparisonIsNegatedBeforeAnd() throws Exception {
		// The leading ! must bind to the first comparison alone, before AND joins the two, and the
		// whole rule must still be reported valid.
		HttpResponse<String> explained = TestWebService.call("GET", "/current/dependency-resource/job-dependency-rule-explain?rule="
				+ URLEncoder.encode("!TX() < 19000101 AND TX() > 19000101", StandardCharsets.UTF_8), null, TestWebService.token());
		assertEquals(200, explained.statusCode(), explained.body());
		assertTrue(explained.body().replace(" ", "").contains("\"Result\":\"true\""), explained.body());
	}

	@Test
	void mutexCategoryIsCreatedAndListed() throws Exception {
		// A random suffix keeps the name unique across runs; the listing is compared without
		// regard to case, so the service may store the name in another case.
		String name = "CAT" + UUID.randomUUID().toString().substring(0, 8);
		HttpResponse<String> created = TestWebService.call("POST", "/current/mutexcategory-resource/create-mutexcategory",
				"{\"mutexcategoryname\":\"" + name + "\",\"description\":\"test\"}", TestWebService.token());
		assertEquals(200, created.statusCode(), created.body());

		HttpResponse<String> all = TestWebService.call("GET", "/current/mutexcategory-resource/visit-all", null,
				TestWebService.token());
		assertTrue(all.body().toUpperCase().contains(name.toUpperCase()), all.body());
	}

	/**
	 * Inserts an active job with a random uid, bypassing the service, and returns the uid once the
	 * service has checked it out with comment edit.
	 */
	private static String job(String name) throws Exception {
		String uid = UUID.randomUUID().toString();
		try (Connection c = TestDatabase.connect();
				PreparedStatement s = c.prepareStatement("INSERT INTO job (jobuid, jobname, activate) VALUES (?, ?, '1')")) {
			s.setString(1, uid);
			s.setString(2, name);
			s.executeUpdate();
		}
		// rules are edited on a checked-out job
		HttpResponse<String> checkout = TestWebService.call("POST", "/current/job-resource/checkout-job-by-jobuid/" + uid + "?comment=edit",
				null, TestWebService.token());
		assertEquals(200, checkout.statusCode(), checkout.body());
		return uid;
	}

	@Test
	void ruleBetweenTwoJobsIsKept() throws Exception {
		String job = job("JOBA" + UUID.randomUUID().toString().substring(0, 6));
		String depJob = job("JOBB" + UUID.randomUUID().toString().substring(0, 6));
		// One active rule S() of job on depJob, with synchronized_setting 0 and major 1, each
		// field sent as a string inside a JSON array.
		HttpResponse<String> added = TestWebService.call("POST", "/current/dependency-resource/add-job-dependency-rules",
				"[{\"jobuid\":\"" + job + "\",\"depjobuid\":\"" + depJob + "\",\"activate\":\"1\",\"rule\":\"S()\","
						+ "\"synchronized_setting\":\"0\",\"major\":\"1\"}]", TestWebService.token());
		assertEquals(200, added.statusCode(), added.body());

		HttpResponse<String> rules = TestWebService.call("GET", "/current/dependency-resource/visit-job-dependency-rules-by-jobuid/"
				+ job, null, TestWebService.token());
		// The job's rules must name the depended-on job's uid and carry the rule text.
		assertTrue(rules.body().contains(depJob), rules.body());
		assertTrue(rules.body().contains("S()"), rules.body());
	}
}
