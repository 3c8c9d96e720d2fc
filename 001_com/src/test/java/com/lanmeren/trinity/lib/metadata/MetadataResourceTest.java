package com.lanmeren.trinity.lib.metadata;

import static com.lanmeren.trinity.TestWebService.ok;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Metadata (group 22): a database registered on this machine's PostgreSQL, its tables imported
 * with their layouts, and a changed column detected.
 */
public class MetadataResourceTest {

	public static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return TestWebService.call(method, "/current" + path, body);
	}

	/** A schema of its own with one table t1(id, name). */
	public static String scratchSchema() throws Exception {
		String schema = "meta_" + UUID.randomUUID().toString().substring(0, 8);
		sql("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".t1 (id integer PRIMARY KEY, name varchar(20))");
		return schema;
	}

	public static void sql(String text) throws Exception {
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			s.execute(text);
		}
	}

	@Test
	void aRegisteredDatabaseGivesItsTablesLayoutsAndChanges() throws Exception {
		String schema = scratchSchema();
		String db = ok(call("POST", "/metadata-database-resource/create-database", "{\"metadatabasename\":\"" + schema
				+ "\",\"databasetype\":\"PostgreSQL\",\"driverclass\":\"org.postgresql.Driver\",\"url\":\"" + TestDatabase.URL
				+ "\",\"username\":\"postgres\",\"password\":\""
				+ Base64.getEncoder().encodeToString("postgres".getBytes(StandardCharsets.UTF_8)) + "\",\"schema\":\"" + schema + "\"}"));

		assertTrue(ok(call("GET", "/metadata-table-resource/list-remote-tables/" + db, null)).contains("\"t1\""));
		ok(call("POST", "/metadata-table-resource/import-tables/" + db, "[{\"tablename\":\"t1\"}]"));
		assertFalse(ok(call("GET", "/metadata-table-resource/list-remote-tables/" + db, null)).contains("\"t1\""));
		String layout = ok(call("GET", "/metadata-table-resource/visit-local-layout/" + db + "/t1", null));
		assertTrue(layout.contains("\"id\"") && layout.contains("\"name\""), layout);

		assertFalse(ok(call("GET", "/metadata-table-resource/visit-remote-layout-only-diff/" + db + "/t1", null)).contains("extra"));
		sql("ALTER TABLE " + schema + ".t1 ADD COLUMN extra date");
		String diff = ok(call("GET", "/metadata-table-resource/visit-remote-layout-only-diff/" + db + "/t1", null));
		assertTrue(diff.contains("\"extra\"") && !diff.contains("\"id\""), diff);

		ok(call("GET", "/metadata-database-resource/remove-database/" + db, null));
		sql("DROP SCHEMA " + schema + " CASCADE");
	}

	@Test
	void aWrongAccountIsReportedByTheConnectionTest() throws Exception {
		String answer = ok(call("POST", "/metadata-database-resource/test-databases-connection",
				"{\"databasetype\":\"PostgreSQL\",\"driverclass\":\"org.postgresql.Driver\",\"url\":\"" + TestDatabase.URL
						+ "\",\"username\":\"no_such_role\",\"password\":\"\",\"schema\":\"\"}"));
		assertTrue(answer.contains("does not exist") || answer.contains("Does Not Exist"), answer);
	}
}
