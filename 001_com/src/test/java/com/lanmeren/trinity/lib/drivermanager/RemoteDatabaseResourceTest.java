/*
 * Checks the remote-database and driver-manager endpoints against the local PostgreSQL. Its own ok
 * demands status 200 exactly, and post prefixes "/current" and passes TestWebService's token. One
 * test lists schemas, tables and rows through the details in PG; another stores a JDBC connection,
 * asks for a query plan by its uid and reads the connection's view.
 */
package com.lanmeren.trinity.lib.drivermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * JDBC drivers and remote databases, read from this machine's PostgreSQL.
 */
class RemoteDatabaseResourceTest {

	/**
	 * JSON members without braces, so each body wraps them and can append more members after a
	 * comma.
	 */
	private static final String PG = "\"type\":\"PostgreSQL\",\"driver\":\"org.postgresql.Driver\","
			+ "\"url\":\"jdbc:postgresql://127.0.0.1:5432/postgres\",\"user\":\"postgres\",\"password\":\"postgres\"";

	/**
	 * Asserts status 200 exactly, showing the body on failure, and returns the body.
	 */
	static String ok(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static HttpResponse<String> post(String path, String body) throws Exception {
		return TestWebService.call("POST", "/current" + path, body, TestWebService.token());
	}

	@Test
	void schemasAndTablesOfARemoteDatabaseAreListed() throws Exception {
		assertTrue(ok(post("/remote-database-resource/test-jdbc-connection", "{" + PG + "}")).contains("\"public\""));
		String tables = ok(post("/remote-database-resource/get-jdbc-tables",
				"{" + PG + ",\"schemaPattern\":\"pg_catalog\",\"tablePattern\":\"pg_database\"}"));
		// Lower-cased before checking, so the table name matches whatever case the answer reports.
		assertTrue(tables.toLowerCase().contains("\"pg_database\""), tables);
		// where is passed as a literal clause and limit caps the rows at five; only the postgres
		// row is looked for.
		String data = ok(post("/remote-database-resource/get-jdbc-data", "{" + PG
				+ ",\"tablePattern\":\"pg_database\",\"columns\":[\"datname\"],\"where\":\"WHERE datname = 'postgres'\",\"limit\":5}"));
		assertTrue(data.contains("\"postgres\""), data);
		// a missing account field is refused before connecting
		assertTrue(post("/remote-database-resource/test-jdbc-connection", "{\"driver\":\"org.postgresql.Driver\","
				+ "\"url\":\"jdbc:postgresql://127.0.0.1:5432/postgres\"}").statusCode() >= 400);
	}

	@Test
	void aStoredConnectionExplainsItsSql() throws Exception {
		String name = "C" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String uid = ok(post("/connection-resource/jdbc/create-connection/null", "{\"connectionname\":\"" + name
				+ "\",\"jdbc_dbType\":\"PostgreSQL\",\"jdbc_driver\":\"org.postgresql.Driver\","
				+ "\"jdbc_url\":\"jdbc:postgresql://127.0.0.1:5432/postgres\",\"jdbc_userid\":\"postgres\",\"jdbc_password\":\""
				+ Base64.getEncoder().encodeToString("postgres".getBytes(StandardCharsets.UTF_8)) + "\"}")).replace("\"", "");
		String plan = ok(post("/remote-database-resource/get-jdbc-explain",
				"{\"sql\":\"SELECT 1\",\"connectionuid\":\"" + uid + "\"}"));
		// A PostgreSQL plan for SELECT 1 holds a Result node, which is all this check relies on.
		assertTrue(plan.contains("Result"), plan);
		assertTrue(ok(TestWebService.call("GET", "/current/view-connection-resource/visit-by-connectionuid/" + uid, null,
				TestWebService.token())).contains(name));
	}

	@Test
	void theShippedDriversAreListed() throws Exception {
		String drivers = ok(TestWebService.call("GET", "/current/driver-manager-resource/visit-all-driver", null,
				TestWebService.token()));
		assertTrue(drivers.contains("org.postgresql.Driver") && drivers.contains("org.mariadb.jdbc.Driver"), drivers);
	}
}
