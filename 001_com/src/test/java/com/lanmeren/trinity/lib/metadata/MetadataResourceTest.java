/*
 * Exercises the metadata endpoints against scratch schemas in the local PostgreSQL reached through
 * TestDatabase. scratchSchema makes a fresh schema with table t1, and registerDatabase records it
 * and answers the database uid. Each test then imports t1 and reads layouts, changes or detection
 * settings, before removing the database record and dropping the schema. call, scratchSchema and
 * sql are public and reused by MetamanResourceTest.
 */
package com.lanmeren.trinity.lib.metadata;

import static com.lanmeren.trinity.TestWebService.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Metadata: a database registered on this machine's PostgreSQL, its tables imported
 * with their layouts, and a changed column detected.
 */
public class MetadataResourceTest {

	/**
	 * Prefixes "/current" to the path and hands on to TestWebService.call.
	 */
	public static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return TestWebService.call(method, "/current" + path, body);
	}

	/** A schema of its own with one table t1(id, name). */
	public static String scratchSchema() throws Exception {
		// "meta_" plus the first eight characters of a random UUID, for example meta_1a2b3c4d.
		// These are lower case, which matters because PostgreSQL folds unquoted names to lower
		// case and the name goes unquoted into SQL.
		String schema = "meta_" + UUID.randomUUID().toString().substring(0, 8);
		// Both statements run in one execute call, separated by a semicolon.
		sql("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".t1 (id integer PRIMARY KEY, name varchar(20))");
		return schema;
	}

	/**
	 * Runs text on a fresh connection, discards any result, and closes the statement and the
	 * connection.
	 */
	public static void sql(String text) throws Exception {
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			s.execute(text);
		}
	}

	/** Registers this database's schema as a metadata database; answers its uid. */
	static String registerDatabase(String schema) throws Exception {
		// The schema name is also the record's name; the password goes Base64 encoded, and the URL
		// is TestDatabase.URL.
		return ok(call("POST", "/metadata-database-resource/create-database", "{\"metadatabasename\":\"" + schema
				+ "\",\"databasetype\":\"PostgreSQL\",\"driverclass\":\"org.postgresql.Driver\",\"url\":\"" + TestDatabase.URL
				+ "\",\"username\":\"postgres\",\"password\":\""
				+ Base64.getEncoder().encodeToString("postgres".getBytes(StandardCharsets.UTF_8)) + "\",\"schema\":\"" + schema + "\"}"));
	}

	@Test
	void aRegisteredDatabaseGivesItsTablesLayoutsAndChanges() throws Exception {
		String schema = scratchSchema();
		String db = registerDatabase(schema);

		assertTrue(ok(call("GET", "/metadata-table-resource/list-remote-tables/" + db, null)).contains("\"t1\""));
		ok(call("POST", "/metadata-table-resource/import-tables/" + db, "[{\"tablename\":\"t1\"}]"));
		// Once imported, t1 is no longer offered as a remote table, so that list holds only tables
		// not yet imported.
		assertFalse(ok(call("GET", "/metadata-table-resource/list-remote-tables/" + db, null)).contains("\"t1\""));
		String layout = ok(call("GET", "/metadata-table-resource/visit-local-layout/" + db + "/t1", null));
		assertTrue(layout.contains("\"id\"") && layout.contains("\"name\""), layout);

		assertFalse(ok(call("GET", "/metadata-table-resource/visit-remote-layout-only-diff/" + db + "/t1", null)).contains("extra"));
		sql("ALTER TABLE " + schema + ".t1 ADD COLUMN extra date");
		// After the new column the diff must name extra and leave out the unchanged id, so it
		// carries only differences.
		String diff = ok(call("GET", "/metadata-table-resource/visit-remote-layout-only-diff/" + db + "/t1", null));
		assertTrue(diff.contains("\"extra\"") && !diff.contains("\"id\""), diff);

		ok(call("GET", "/metadata-database-resource/remove-database/" + db, null));
		sql("DROP SCHEMA " + schema + " CASCADE");
	}

	@Test
	void aTableImportedUnderAnUpperCaseNameKeepsItsColumns() throws Exception {
		String schema = scratchSchema();
		String db = registerDatabase(schema);
		ok(call("POST", "/metadata-table-resource/import-tables/" + db, "[{\"tablename\":\"T1\"}]"));
		// stored under the remote spelling
		String layout = ok(call("GET", "/metadata-table-resource/visit-local-layout/" + db + "/t1", null));
		assertTrue(layout.contains("\"id\"") && layout.contains("\"name\""), layout);

		ok(call("GET", "/metadata-database-resource/remove-database/" + db, null));
		sql("DROP SCHEMA " + schema + " CASCADE");
	}

	@Test
	void aDetectionSettingReadsBackItsSideAndItsLastRun() throws Exception {
		String schema = scratchSchema();
		String db = registerDatabase(schema);
		ok(call("POST", "/metadata-table-resource/import-tables/" + db, "[{\"tablename\":\"t1\"}]"));
		ObjectMapper json = new ObjectMapper();
		// Only t1 has been imported, so the first element of the answer array is its record;
		// path(0) on an empty array would give an empty uid here instead of failing.
		String table = json.readTree(ok(call("GET", "/metadata-table-resource/visit-tables-by-databaseuid/" + db, null)))
				.path(0).path("metatableuid").asText();
		String path = "/metadata-change-detection-auto-resource/";
		ok(call("POST", path + "add-detection-setting", "{\"databaseuid\":\"" + db + "\",\"tableuid\":\"" + table
				+ "\",\"reader_or_writer\":\"R\",\"date_pattern\":\"Daily\",\"time_pattern\":\"Between\",\"interval_minutes\":15,"
				+ "\"start_hour\":8,\"end_hour\":17}"));
		// The setting as read is posted back unchanged, so edit must accept the form that visit
		// answers.
		ok(call("POST", path + "edit-detection-setting", ok(call("GET", path + "visit-detection-setting/" + table, null))));
		// a run as schedule.Main records it (DisJobListener)
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement("UPDATE disschedule SET "
				+ "starttime = '2027-01-05 08:15:00', endtime = '2027-01-05 08:15:02', status = '0', joblog = 'compared' WHERE scheduleuuid = ?")) {
			// The schedule row is keyed by the table uid, which links these run fields to this
			// detection setting.
			s.setString(1, table);
			s.executeUpdate();
		}
		JsonNode setting = json.readTree(ok(call("GET", path + "visit-detection-setting/" + table, null)));
		assertEquals("R", setting.path("reader_or_writer").asText(), setting.toString());
		assertEquals("0", setting.path("status").asText(), setting.toString());
		assertEquals("compared", setting.path("joblog").asText(), setting.toString());
		// startsWith lets the answer carry more after the seconds.
		assertTrue(setting.path("starttime").asText().startsWith("2027-01-05 08:15:00"), setting.toString());

		ok(call("GET", path + "remove-detection-setting/" + table, null));
		ok(call("GET", "/metadata-database-resource/remove-database/" + db, null));
		sql("DROP SCHEMA " + schema + " CASCADE");
	}

	@Test
	void aWrongAccountIsReportedByTheConnectionTest() throws Exception {
		String answer = ok(call("POST", "/metadata-database-resource/test-databases-connection",
				"{\"databasetype\":\"PostgreSQL\",\"driverclass\":\"org.postgresql.Driver\",\"url\":\"" + TestDatabase.URL
						+ "\",\"username\":\"no_such_role\",\"password\":\"\",\"schema\":\"\"}"));
		// Either capitalisation of the message is accepted.
		assertTrue(answer.contains("does not exist") || answer.contains("Does Not Exist"), answer);
	}
}
