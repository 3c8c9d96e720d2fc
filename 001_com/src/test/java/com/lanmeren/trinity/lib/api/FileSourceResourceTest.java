/*
 * Exercises the file-source endpoints and the received-file log over HTTP. File sources are
 * created from JSON, copied and removed, and in one test edited from a URL-encoded form sent with
 * a hand-built request. Received-file rows are inserted straight into receivefilelog over JDBC,
 * then read by task, by task and job, and by job, and deleted through the resource.
 */
package com.lanmeren.trinity.lib.api;

import static com.lanmeren.trinity.TestWebService.call;
import static com.lanmeren.trinity.TestWebService.ok;
import static com.lanmeren.trinity.lib.api.ConnectionResourceTest.name;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * File sources and the files their jobs received.
 */
class FileSourceResourceTest {

	@Test
	void aFileSourceIsCreatedInACategoryCopiedAndRemoved() throws Exception {
		String base = "/current/filesource-resource";
		String category = ok(call("POST", base + "/create-category", "{\"fscategoryname\":\"" + name() + "\"}"));
		String name = name();
		// Six directories, a file pattern and ftpget; with ftpget 1 and no FTP connection named,
		// the first post must be refused with 400 or above.
		String body = "{\"filesourcename\":\"" + name + "\",\"receive_dir\":\"/r\",\"target_dir\":\"/t\",\"complete_dir\":\"/c\","
				+ "\"corrupt_dir\":\"/x\",\"duplicate_dir\":\"/d\",\"error_dir\":\"/e\",\"filename\":\"*.csv\",\"ftpget\":\"1\"}";
		// FTP get needs an FTP connection
		assertTrue(call("POST", base + "/create-filesource/" + category, body).statusCode() >= 400);

		// The same body with ftpget set to 0 by text replacement, which depends on the exact
		// spelling "ftpget":"1" above.
		String uid = ok(call("POST", base + "/create-filesource/" + category, body.replace("\"ftpget\":\"1\"", "\"ftpget\":\"0\"")));
		String read = ok(call("GET", base + "/visit-filesource-by-filesourceuid/" + uid, null));
		assertTrue(read.contains(name) && read.contains("*.csv"), read);
		assertTrue(ok(call("GET", base + "/visit-filesources-by-categoryuid/" + category, null)).contains(uid));

		String copy = ok(call("POST", base + "/copy-filesource/" + category + "/" + uid, "{\"filesourcename\":\"" + name() + "\"}"));
		ok(call("GET", base + "/remove-filesource/" + copy, null));
		ok(call("GET", base + "/remove-filesource/" + uid, null));
		assertFalse(ok(call("GET", base + "/visit-all-filesources", null)).contains(uid));
	}

	@Test
	void receivedFilesAreListedByTaskAndJobAndRemoved() throws Exception {
		// Random uids keep this row apart from any others the reads could return.
		String log = UUID.randomUUID().toString(), task = UUID.randomUUID().toString(), job = UUID.randomUUID().toString();
		// One row: file a.csv, size 10, two records. The connection is closed before the HTTP
		// reads start.
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO receivefilelog (receivefileloguid, taskuid, jobuid, receivefilename, filesize, recordcount) VALUES (?, ?, ?, 'a.csv', 10, 2)")) {
			s.setString(1, log);
			s.setString(2, task);
			s.setString(3, job);
			s.executeUpdate();
		}
		String base = "/current/receive-file-log-resource";
		assertTrue(ok(call("GET", base + "/visit-file-log-by-taskuid?taskuid=" + task, null)).contains("a.csv"));
		assertTrue(ok(call("GET", base + "/visit-file-log-by-task-and-job-uids?taskuid=" + task + "&jobuid=" + job, null)).contains(log));
		ok(call("DELETE", base + "/remove-file-log-by-uid?receivefileloguid=" + log, null));
		assertFalse(ok(call("GET", base + "/visit-file-log-by-jobuid?jobuid=" + job, null)).contains(log));
	}

	@Test
	void aFileSourceIsEditedThroughAForm() throws Exception {
		String base = "/current/filesource-resource";
		String uid = ok(call("POST", base + "/create-filesource/null", "{\"filesourcename\":\"" + name() + "\",\"receive_dir\":\"/r\",\"target_dir\":\"/t\","
				+ "\"complete_dir\":\"/c\",\"corrupt_dir\":\"/x\",\"duplicate_dir\":\"/d\",\"error_dir\":\"/e\",\"filename\":\"*.csv\",\"ftpget\":\"0\"}"));
		String renamed = name();
		// Values go into the form without URL encoding, so they must need none; renamed comes from
		// name() and holds only letters and digits.
		String form = "filesourcename=" + renamed + "&receive_dir=/r&target_dir=/t&complete_dir=/c&corrupt_dir=/x&duplicate_dir=/d&error_dir=/e"
				+ "&filename=a.csv&ftpget=0&start_position=0&end_position=0&min_file=1&max_file=5&timeout=3";
		// Built by hand rather than through call because it needs the form content type; it sends
		// the same bearer token, and ok checks the answer.
		ok(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL + base + "/edit-filesource/" + uid))
				.header("Authorization", "Bearer " + TestWebService.token()).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()));
		assertTrue(ok(call("GET", base + "/visit-filesource-by-filesourceuid/" + uid, null)).contains(renamed));
		ok(call("GET", base + "/remove-filesource/" + uid, null));
	}
}
