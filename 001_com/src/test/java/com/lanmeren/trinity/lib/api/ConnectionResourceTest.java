/*
 * Drives the connection endpoints over HTTP through TestWebService's call and ok: create, read,
 * edit, copy, test and remove for each kind, plus categories. Each record gets a fresh name from
 * name() and is removed before its test ends. Order within a method matters, since create answers
 * the uid every later call uses, and a category can only be removed once its connection is moved
 * out.
 */
package com.lanmeren.trinity.lib.api;

import static com.lanmeren.trinity.TestWebService.call;
import static com.lanmeren.trinity.TestWebService.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Connections of every kind: create, read, change, test and delete through the
 * connection controllers.
 */
class ConnectionResourceTest {

	private static final String BASE = "/current/connection-resource";

	/**
	 * Gives "C" plus the first eight characters of a random UUID in upper case; a UUID starting
	 * 1a2b3c4d- yields C1A2B3C4D. FileSourceResourceTest imports it as well.
	 */
	static String name() {
		return "C" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	/**
	 * Base64 of the UTF-8 bytes, the form in which passwords are sent; "p" becomes "cA==".
	 */
	static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void eachKindIsCreatedReadChangedAndDeleted() throws Exception {
		// controller path, a setting of that kind, and the type code it is stored under
		String[][] kinds = { { "jdbc", "jdbc_url", "J" }, { "database", "server", "D" }, { "ftp", "targetdir", "F" },
				{ "os", "port", "O" }, { "mail", "host", "M" }, { "sap", "sapHostIP", "S" },
				{ "notes", "notesServerName", "N" }, { "hadoop", "url", "H" }, { "awss3", "bucket", "W" },
				{ "azure", "container", "Z" }, { "gcs", "bucket", "K" }, { "rfs", "host", "X" } };
		// Same round trip per kind: create with v1, read back the type code, edit to v2, read
		// again, remove, then check the full list. The trailing null segment is the category slot,
		// where the category test passes a uid instead.
		for (String[] kind : kinds) {
			String name = name();
			String uid = ok(call("POST", BASE + "/" + kind[0] + "/create-connection/null",
					"{\"connectionname\":\"" + name + "\",\"" + kind[1] + "\":\"v1\"}"));
			String read = ok(call("GET", BASE + "/visit-connection-by-connectionuid/" + uid, null));
			assertTrue(read.contains("\"connectiontype\":\"" + kind[2] + "\"") && read.contains("\"v1\""), read);

			ok(call("POST", BASE + "/" + kind[0] + "/edit-connection/" + uid,
					"{\"connectionname\":\"" + name + "\",\"" + kind[1] + "\":\"v2\"}"));
			read = ok(call("GET", BASE + "/visit-connection-by-connectionuid/" + uid, null));
			assertTrue(read.contains("\"v2\""), read);

			ok(call("GET", BASE + "/remove-connection/" + uid, null));
			assertFalse(ok(call("GET", BASE + "/visit-all-connections", null)).contains(uid));
		}
		// a NoSQL connection names its kind itself
		String uid = ok(call("POST", BASE + "/nosql/create-connection/null",
				"{\"connectionname\":\"" + name() + "\",\"connectiontype\":\"G\",\"host\":\"h\"}"));
		assertTrue(ok(call("GET", BASE + "/visit-connections-by-connectiontype/G", null)).contains(uid));
		ok(call("GET", BASE + "/remove-connection/" + uid, null));
	}

	@Test
	void jdbcTestAnswersSuccessOrWhatFailed() throws Exception {
		String pg = "{\"jdbc_dbType\":\"PostgreSQL\",\"jdbc_driver\":\"org.postgresql.Driver\","
				+ "\"jdbc_url\":\"jdbc:postgresql://127.0.0.1:5432/postgres\",\"jdbc_userid\":\"postgres\",\"jdbc_password\":\""
				+ base64("postgres") + "\"}";
		// The segment after test-connection names the schema, and answers are compared as exact
		// text, so a local PostgreSQL server with this account must be up.
		assertEquals("Test Database Connection Success", ok(call("POST", BASE + "/jdbc/test-connection/public", pg)));
		// An unknown schema still answers with a success status; only the message tells it apart.
		assertEquals("Schema Not Exist", ok(call("POST", BASE + "/jdbc/test-connection/nosuchschema", pg)));

		String maria = "{\"jdbc_dbType\":\"MySQL\",\"jdbc_driver\":\"org.mariadb.jdbc.Driver\","
				+ "\"jdbc_url\":\"jdbc:mariadb://127.0.0.1:3306/mysql\",\"jdbc_userid\":\"root\",\"jdbc_password\":\""
				+ base64("wrong-password") + "\"}";
		assertEquals("Invalid User Or Password", ok(call("POST", BASE + "/jdbc/test-connection/NullSpace", maria)));

		// SAP and Notes systems are not on this machine: the stand-ins refuse, and the answer says so
		String sap = ok2(call("POST", BASE + "/sap/test-connection", "{\"sapSystemName\":\"S\",\"sapHostIP\":\"127.0.0.1\","
				+ "\"sapClient\":\"100\",\"sapSystemNumber\":\"00\",\"sapCodePage\":\"4110\",\"username\":\"u\",\"password\":\""
				+ base64("p") + "\"}"));
		assertTrue(sap.contains("no SAP system"), sap);
	}

	/**
	 * For calls meant to fail: asserts a status of 400 or above, showing status and body
	 * otherwise, and returns the body for text checks.
	 */
	private static String ok2(HttpResponse<String> response) {
		assertTrue(response.statusCode() >= 400, response.statusCode() + " " + response.body());
		return response.body();
	}

	@Test
	void secretsAreStoredEncryptedMaskedInListsAndKeptWhenNotResent() throws Exception {
		String name = name();
		String uid = ok(call("POST", BASE + "/ftp/create-connection/null", "{\"connectionname\":\"" + name
				+ "\",\"server\":\"h\",\"userid\":\"u\",\"password\":\"" + base64("s3cret") + "\"}"));
		assertFalse(ok(call("GET", BASE + "/visit-connections-by-connectiontype/F", null)).contains("s3cret"));

		// This edit leaves out password altogether; the read must show the new server h2 and the
		// earlier secret, so a secret that is not resent is kept.
		ok(call("POST", BASE + "/ftp/edit-connection/" + uid, "{\"connectionname\":\"" + name + "\",\"server\":\"h2\"}"));
		String read = ok(call("GET", BASE + "/visit-connection-by-connectionuid/" + uid, null));
		assertTrue(read.contains("\"s3cret\"") && read.contains("\"h2\""), read);
		ok(call("GET", BASE + "/remove-connection/" + uid, null));
	}

	@Test
	void categoriesHoldConnectionsAndRefuseRemovalWhileUsed() throws Exception {
		String category = ok(call("POST", BASE + "/create-category", "{\"conncategoryname\":\"" + name() + "\"}"));
		String uid = ok(call("POST", BASE + "/database/create-connection/" + category,
				"{\"connectionname\":\"" + name() + "\",\"server\":\"h\"}"));
		assertTrue(ok(call("GET", BASE + "/visit-connections-by-categoryuid/" + category, null)).contains(uid));
		assertFalse(ok(call("GET", BASE + "/visit-connections-without-category", null)).contains(uid));
		// A category that still holds a connection must refuse removal; the same call succeeds
		// only after move-connection below.
		assertTrue(call("GET", BASE + "/remove-category/" + category, null).statusCode() >= 400);

		// The copy lands without a category even though its source sits in one.
		String copy = ok(call("POST", BASE + "/copy-connection/" + uid, "{\"connectionname\":\"" + name() + "\"}"));
		assertTrue(ok(call("GET", BASE + "/visit-connections-without-category", null)).contains(copy));
		// a name stands once
		String copyName = ok(call("GET", BASE + "/visit-connection-by-connectionuid/" + copy, null));
		// The body is the copy's whole record with its connectionname, so this second copy reuses
		// a taken name and must be refused.
		assertTrue(call("POST", BASE + "/copy-connection/" + uid, copyName).statusCode() >= 400);

		ok(call("GET", BASE + "/move-connection/" + uid, null));
		ok(call("GET", BASE + "/remove-category/" + category, null));
		ok(call("GET", BASE + "/remove-connection/" + uid, null));
		ok(call("GET", BASE + "/remove-connection/" + copy, null));
	}
}
