/*
 * Drives the stream-job part of the running web service over HTTP and checks its answers:
 * categories, jobs, versions, check-out and check-in, category paths, the NATS connection flag,
 * audit records and status-history cleanup. Every request goes through TestWebService with a fresh
 * token and a path under the /4100 prefix. call returns the unquoted body of a 200 answer, and ok
 * parses a 200 answer as JSON; both fail the test on any other status. Each test makes its own
 * category and job with random names, so tests share no rows and can run in any order, or again on
 * the same database.
 */
package com.lanmeren.trinity.streamjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Stream job categories, stream jobs, versions, check-out and check-in.
 */
public class StreamJobResourceTest {

	/**
	 * One shared mapper, used only to read response bodies into trees.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Asserts the status is 200 with the body as the failure message, so server error text shows
	 * in the report. An empty body is replaced by the JSON literal null before parsing, so a call
	 * that answers nothing still parses.
	 */
	static JsonNode ok(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body().isEmpty() ? "null" : response.body());
	}

	/** The body of a call that answers a plain value, such as a new uid. */
	static String call(String method, String path, String body) throws Exception {
		// The caller's path is appended to the /4100 prefix, and each call fetches a token from
		// TestWebService.
		HttpResponse<String> response = TestWebService.call(method, "/4100" + path, body, TestWebService.token());
		assertEquals(200, response.statusCode(), response.body());
		// Strips every double quote and the surrounding whitespace, so a JSON string answer such
		// as a quoted uid comes back as the bare value, which test code can splice straight into
		// later paths and bodies.
		return response.body().replace("\"", "").trim();
	}

	/** A category with one active stream job in it; returns {categoryuid, jobuid}. */
	static String[] categoryWithJob(String jobName) throws Exception {
		// The category name gets a random UUID suffix so it never clashes with rows left by
		// earlier runs. The job name is the caller's and may repeat across categories.
		String categoryuid = call("POST", "/streamjobcategory-resource/insert-streamjobcategory",
				"{\"categoryname\":\"CAT-" + UUID.randomUUID() + "\",\"activate\":\"1\"}");
		// A minimal job body: the job is active, and its jobxml holds empty config and head
		// elements.
		String jobuid = call("POST", "/streamjob-resource/insert-streamjob", "{\"jobname\":\"" + jobName
				+ "\",\"categoryuid\":\"" + categoryuid + "\",\"activate\":\"1\",\"minmem\":64,\"maxmem\":256,"
				+ "\"publishversion\":0,\"keepperiod\":7,\"jobxml\":\"<job><config></config><head></head></job>\"}");
		return new String[] { categoryuid, jobuid };
	}

	@Test
	void jobWithVersionCheckedOutAndIn() throws Exception {
		String[] ids = categoryWithJob("JOB1");
		String token = TestWebService.token();

		// Reads the job back by its uid and checks that the stored name and category match what
		// categoryWithJob sent.
		JsonNode job = ok(TestWebService.call("GET", "/4100/streamjob-resource/visit-streamjob-by-jobuid/" + ids[1], null, token));
		assertEquals("JOB1", job.get("jobname").asText());
		assertEquals(ids[0], job.get("categoryuid").asText());

		// Creates a version for the job; the listing that follows must hold exactly one entry,
		// numbered 0.
		call("POST", "/streamjobversion-resource/create-streamjobversion", "{\"jobuid\":\"" + ids[1]
				+ "\",\"jobname\":\"JOB1\",\"categoryuid\":\"" + ids[0] + "\",\"minmem\":64,\"maxmem\":256,\"publishversion\":0,\"keepperiod\":7}");
		JsonNode versions = ok(TestWebService.call("GET", "/4100/streamjobversion-resource/visit-streamjobversions-by-streamjob/" + ids[1], null, token));
		assertEquals(1, versions.size());
		assertEquals(0, versions.get(0).get("version").asInt());

		// Checking the job out changes the checkoutstatus field that the job itself reports, which
		// must then read O.
		call("POST", "/streamjobcheckoutstatus-resource/create-streamjobcheckoutstatus", "{\"jobuid\":\"" + ids[1] + "\",\"checkoutnote\":\"edit\"}");
		assertEquals("O", ok(TestWebService.call("GET", "/4100/streamjob-resource/visit-streamjob-by-jobuid/" + ids[1], null, token)).get("checkoutstatus").asText());
		// a job is checked out once at a time
		assertNotEquals(200, TestWebService.call("POST", "/4100/streamjobcheckoutstatus-resource/create-streamjobcheckoutstatus",
				"{\"jobuid\":\"" + ids[1] + "\"}", token).statusCode());

		// Removing the check-out status acts as the check-in. Its answer must read 1, and the job
		// must then report C.
		assertEquals("1", call("GET", "/streamjobcheckoutstatus-resource/remove-streamjobcheckoutstatus/" + ids[1], null));
		assertEquals("C", ok(TestWebService.call("GET", "/4100/streamjob-resource/visit-streamjob-by-jobuid/" + ids[1], null, token)).get("checkoutstatus").asText());
	}

	@Test
	void jobNamesAreUniqueInTheirCategoryOnly() throws Exception {
		String[] ids = categoryWithJob("SAME");
		// Template with a %s slot for the category uid, so the same job SAME can be sent to two
		// categories.
		String body = "{\"jobname\":\"SAME\",\"categoryuid\":\"%s\",\"activate\":\"1\",\"minmem\":1,\"maxmem\":1,\"publishversion\":0,\"keepperiod\":1}";
		HttpResponse<String> again = TestWebService.call("POST", "/4100/streamjob-resource/insert-streamjob", String.format(body, ids[0]), TestWebService.token());
		// A second SAME in the first category is refused, and the error body must mention
		// Duplicate.
		assertNotEquals(200, again.statusCode());
		assertTrue(again.body().contains("Duplicate"), again.body());

		String[] other = categoryWithJob("OTHER");
		// The same body in a different category succeeds. The answer is a new uid, checked only by
		// its length of 36, the length of a hyphenated UUID string.
		assertEquals(36, call("POST", "/streamjob-resource/insert-streamjob", String.format(body, other[0])).length());
	}

	@Test
	void subCategoryPathJoinsItsParents() throws Exception {
		String[] ids = categoryWithJob("PATHJOB");
		// The child category SUB is created under the category from categoryWithJob by passing
		// that category's uid as parentuid.
		String child = call("POST", "/streamjobcategory-resource/insert-streamjobcategory",
				"{\"categoryname\":\"SUB\",\"parentuid\":\"" + ids[0] + "\",\"activate\":\"1\"}");
		JsonNode path = ok(TestWebService.call("GET", "/4100/view-streamjob-category-full-path-resource/visit-full-path-by-categoryuid/" + child,
				null, TestWebService.token()));
		// The parent's name is read back from the service instead of rebuilt from the insert body,
		// so the expected path uses the name as stored. For example, a parent stored as CAT-x
		// gives the path CAT-x/SUB.
		String parent = ok(TestWebService.call("GET", "/4100/streamjobcategory-resource/visit-streamjobcategory-by-categoryuid/" + ids[0],
				null, TestWebService.token())).get("categoryname").asText();
		assertEquals(parent + "/SUB", path.get("categorypath").asText());
	}

	@Test
	void natsOfTheShippedSettingsIsConnected() throws Exception {
		// Depends on the NATS settings the service is started with; the answer must be the text
		// true.
		assertEquals("true", call("GET", "/stream-nats-resource/is-nats-connected", null));
	}

	@Test
	void runtimeAndNotificationListAuditsNameTheirJobAndNotification() throws Exception {
		String[] ids = categoryWithJob("AUDITED");
		// One body serves both the create and the edit, so each call should leave an audit entry
		// for the same job.
		String runtime = "{\"jobuid\":\"" + ids[1] + "\",\"runtimeinstance\":1,\"runtimeorder\":\"1\"}";
		call("POST", "/streamjob-runtime-resource/create", runtime);
		call("POST", "/streamjob-runtime-resource/edit", runtime);
		// Audits are filtered by target type and by the job uid. The entries must name the job,
		// AUDITED, once for the add and once for the edit.
		String runtimes = call("GET", "/auditing-resource/visit-all-auditings?targettype=StreamJobRuntime&parameteruid=" + ids[1], null);
		assertTrue(runtimes.contains("Add AUDITED runtime") && runtimes.contains("Edit AUDITED runtime"), runtimes);

		// A random notification name makes the audit text searched below unique to this run.
		String name = "NOTE-" + UUID.randomUUID();
		String notification = call("POST", "/streamnotification-resource/insert-streamnotification", "{\"notificationname\":\"" + name
				+ "\",\"notificationtype\":\"M\",\"notificationtiming\":\"E\",\"activate\":\"1\",\"targetuid\":\"" + ids[1]
				+ "\",\"targettype\":\"J\",\"xmldata\":\"<xmldata/>\"}");
		String destination = UUID.randomUUID().toString();
		// Template for a list row tying the notification to a random destination. Its %s slot is
		// the destination type: U on insert and G on edit.
		String list = "{\"notificationuid\":\"" + notification + "\",\"destinationuid\":\"" + destination + "\",\"destinationtype\":\"%s\",\"activate\":\"1\"}";
		call("POST", "/streamnotificationlist-resource/insert-streamnotificationlist", String.format(list, "U"));
		// The edit is a PUT keyed by the notification uid and the destination uid in the path.
		ok(TestWebService.call("PUT", "/4100/streamnotificationlist-resource/edit-streamnotificationlist/" + notification + "/" + destination,
				String.format(list, "G"), TestWebService.token()));
		// The audit key is the two uids joined by an ampersand, sent as %26 so the query string
		// does not split it. Each entry must read notification name, destination uid and type,
		// joined by colons.
		String audits = call("GET", "/auditing-resource/visit-all-auditings?targettype=StreamNotificationList&parameteruid=" + notification
				+ "%26" + destination, null);
		assertTrue(audits.contains(name + ":" + destination + ":U") && audits.contains(name + ":" + destination + ":G"), audits);
	}

	@Test
	void statusHistoryLoggedBeforeTheGivenTimeIsRemoved() throws Exception {
		// A random job uid lets the count below see only the row inserted here.
		String jobuid = UUID.randomUUID().toString();
		// The row is written straight into the table with a logtime earlier than the cutoff sent
		// below, so the service's time-based removal has one known old row to delete.
		try (Connection con = TestDatabase.connect(); PreparedStatement ps = con.prepareStatement("INSERT INTO streamjob.jobstatushistory "
				+ "(jobuid, brokeruid, status, logtime, logcontent) VALUES (?, ?, 'S', '2024-05-01 10:00:00', 'old')")) {
			ps.setString(1, jobuid);
			ps.setString(2, UUID.randomUUID().toString());
			ps.executeUpdate();
		}
		// the service reads logtime as yy-MM-dd HH:mm:ss
		call("GET", "/streamjobstatushistory-resource/remove-streamjobstatushistory-by-time?logtime=24-05-02%2000:00:00", null);
		// Counts the rows for the random job uid; zero means the call above removed the old row.
		try (Connection con = TestDatabase.connect();
				PreparedStatement ps = con.prepareStatement("SELECT count(*) FROM streamjob.jobstatushistory WHERE jobuid = ?")) {
			ps.setString(1, jobuid);
			ResultSet rs = ps.executeQuery();
			// Moves the cursor onto the single count row; getInt can only read it after this.
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void categoryEditedUnderAnotherParentKeepsSiblingNamesUnique() throws Exception {
		// Two templates: roots get a random name, and children are all named MOVED, with a %s slot
		// for the parent uid.
		String root = "{\"categoryname\":\"CAT-%s\",\"activate\":\"1\"}";
		String cat = "{\"categoryname\":\"MOVED\",\"parentuid\":\"%s\",\"activate\":\"1\"}";
		String first = call("POST", "/streamjobcategory-resource/insert-streamjobcategory", String.format(root, UUID.randomUUID()));
		String second = call("POST", "/streamjobcategory-resource/insert-streamjobcategory", String.format(root, UUID.randomUUID()));
		// Each root gets a child named MOVED. This is allowed because names need only be unique
		// under one parent.
		call("POST", "/streamjobcategory-resource/insert-streamjobcategory", String.format(cat, first));
		String child = call("POST", "/streamjobcategory-resource/insert-streamjobcategory", String.format(cat, second));
		// Moving the second root's child under the first root would put two MOVED categories under
		// one parent, so the service must refuse with a Duplicate message. This edit is sent as a
		// POST.
		HttpResponse<String> edit = TestWebService.call("POST", "/4100/streamjobcategory-resource/edit-streamjobcategory/" + child,
				String.format(cat, first), TestWebService.token());
		assertNotEquals(200, edit.statusCode());
		assertTrue(edit.body().contains("Duplicate"), edit.body());
	}
}
