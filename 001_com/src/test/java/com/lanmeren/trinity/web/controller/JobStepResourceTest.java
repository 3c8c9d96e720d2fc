/*
 * Exercises job steps through the running web service. It covers generic steps being appended and
 * reordered, a command holding caret notation being read back unchanged, SQL report steps with
 * their recipients and their owning job, and the audit entry of a DM step. Each test creates a
 * fresh job via JobFixtures. The report tests also create a JDBC and a mail connection first,
 * because the report step refers to both by uid. Step uids come back in two ways: as the stepuid
 * field of a JSON reply in newStep, or as the plain response body of the report and DM create
 * calls.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;
import static com.lanmeren.trinity.web.controller.JobFixtures.newStep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Job steps, through the started web service. */
class JobStepResourceTest {

	@Test
	void stepsAreAppendedAndReordered() throws Exception {
		String job = newJob(newCategory(newEntity(), "steps"), "STEPPED");
		// Each newStep call appends at the end of the job, so before the move first has sequence 1
		// and second has sequence 2.
		String first = newStep(job, "first", "A", "{\"prop\":[{\"name\":\"command\",\"value\":\"echo 1\"}]}");
		String second = newStep(job, "second", "A", "{\"prop\":[{\"name\":\"command\",\"value\":\"echo 2\"}]}");

		// Moving second to sequence 1 must push first down: afterwards second has stepseq 1 and
		// first has stepseq 2.
		HttpResponse<String> moved = call("PATCH", "/job-step-resource/change-step-sequence/" + second + "?stepseq=1", null);
		assertEquals(200, moved.statusCode(), moved.body());
		JsonNode steps = new ObjectMapper().readTree(call("GET", "/job-step-resource/visit-steps-by-jobuid?jobuid=" + job, null).body());
		for (JsonNode step : steps) {
			// Every listed step is checked, so a duplicate sequence number or a gap left by the
			// move fails here.
			assertEquals(step.path("stepuid").asText().equals(second) ? 1 : 2, step.path("stepseq").asInt(), steps.toString());
		}
		// The reorder must not drop the step that was pushed down.
		assertTrue(steps.toString().contains(first), steps.toString());
	}

	@Test
	void controlCharactersOfACommandKeepTheirCaretNotation() throws Exception {
		String job = newJob(newCategory(newEntity(), "ctrl"), "CTRL");
		// With usectrchar set, the command keeps the caret pair and the less-than sign as typed,
		// and the read-back body must contain the same text.
		String step = newStep(job, "ctrl", "A",
				"{\"prop\":[{\"name\":\"command\",\"value\":\"a^Ab<c\",\"usectrchar\":\"true\"}]}");
		String read = call("GET", "/job-step-resource/visit-step-by-stepuid/" + step, null).body();
		assertTrue(read.contains("a^Ab<c"), read);
	}

	@Test
	void sqlReportStepReadsBackItsRecipients() throws Exception {
		String job = newJob(newCategory(newEntity(), "report"), "REPORTED");
		// The trailing null path segment is sent as literal text; the connection name gets a
		// random suffix so repeated runs do not clash on the name.
		String jdbc = call("POST", "/connection-resource/jdbc/create-connection/null",
				"{\"connectionname\":\"R" + UUID.randomUUID().toString().substring(0, 8) + "\",\"jdbc_url\":\"jdbc:postgresql://127.0.0.1/x\"}").body();
		String mail = call("POST", "/connection-resource/mail/create-connection/null",
				"{\"connectionname\":\"M" + UUID.randomUUID().toString().substring(0, 8) + "\",\"host\":\"127.0.0.1\"}").body();
		String group = UUID.randomUUID().toString();
		// One recipient comes from a user entry of type O with send_method N, and one from a group
		// entry of type G with send_method C; both lists must come back field for field.
		HttpResponse<String> created = call("POST", "/sqlreport-step-resource/create-sqlreport-step", "{\"jobuid\":\"" + job
				+ "\",\"stepname\":\"report\",\"jdbc_connectionuid\":\"" + jdbc + "\",\"mail_connectionuid\":\"" + mail
				+ "\",\"mail_recipient\":\"S\",\"scriptsql\":\"select 1\",\"recipient_from_user\":[{\"type\":\"O\","
				+ "\"useruid_or_mail\":\"ops@example.com\",\"send_method\":\"N\"}],\"recipient_from_group\":[{\"type\":\"G\","
				+ "\"groupuid\":\"" + group + "\",\"send_method\":\"C\"}]}");
		assertEquals(200, created.statusCode(), created.body());
		// The reply is a list of the job's report steps; path(0) takes the only one, and a missing
		// element yields an empty node, so the assertions below fail with the body shown.
		JsonNode step = new ObjectMapper().readTree(call("GET", "/sqlreport-step-resource/visit-sqlreport-step-by-jobuid/" + job, null).body()).path(0);
		assertEquals("ops@example.com", step.path("recipient_from_user").path(0).path("useruid_or_mail").asText(), step.toString());
		assertEquals("N", step.path("recipient_from_user").path(0).path("send_method").asText(), step.toString());
		assertEquals(group, step.path("recipient_from_group").path(0).path("groupuid").asText(), step.toString());
		assertEquals("C", step.path("recipient_from_group").path(0).path("send_method").asText(), step.toString());
	}

	@Test
	void sqlReportStepIsNotRemovedThroughAnotherJob() throws Exception {
		String category = newCategory(newEntity(), "reportowner");
		String jobA = newJob(category, "OWNER");
		String jobB = newJob(category, "OTHER");
		// jobB is checked in while jobA is left as created; the report step will belong to jobA
		// only.
		assertEquals(200, call("POST", "/job-resource/checkin-job-by-jobuid/" + jobB + "?comment=first", null).statusCode());
		String jdbc = call("POST", "/connection-resource/jdbc/create-connection/null",
				"{\"connectionname\":\"R" + UUID.randomUUID().toString().substring(0, 8) + "\",\"jdbc_url\":\"jdbc:postgresql://127.0.0.1/x\"}").body();
		String mail = call("POST", "/connection-resource/mail/create-connection/null",
				"{\"connectionname\":\"M" + UUID.randomUUID().toString().substring(0, 8) + "\",\"host\":\"127.0.0.1\"}").body();
		HttpResponse<String> created = call("POST", "/sqlreport-step-resource/create-sqlreport-step", "{\"jobuid\":\"" + jobA
				+ "\",\"stepname\":\"report\",\"jdbc_connectionuid\":\"" + jdbc + "\",\"mail_connectionuid\":\"" + mail
				+ "\",\"scriptsql\":\"select 1\"}");
		assertEquals(200, created.statusCode(), created.body());

		// The step uid belongs to jobA but the removal names jobB, so the call must fail and the
		// step must still be listed under jobA.
		HttpResponse<String> removed = call("GET", "/sqlreport-step-resource/remove-sqlreport-step/" + jobB + "/" + created.body(), null);
		assertNotEquals(200, removed.statusCode(), removed.body());
		String listed = call("GET", "/sqlreport-step-resource/visit-sqlreport-step-by-jobuid/" + jobA, null).body();
		assertTrue(listed.contains(created.body()), listed);
	}

	@Test
	void dmStepIsAuditedUnderItsUid() throws Exception {
		String job = newJob(newCategory(newEntity(), "dm"), "MOVED");
		// The DM create call returns the new step's uid as its plain body, which is then used as
		// the audit key.
		HttpResponse<String> created = call("POST", "/dm-step-resource/create-dm-step", "{\"jobuid\":\"" + job + "\",\"stepname\":\"move\"}");
		assertEquals(200, created.statusCode(), created.body());
		// The audit entry is looked up by target type JobStepDM and must carry the step uid itself
		// as its parameteruid.
		String audit = call("GET", "/auditing-resource/visit-all-auditings?targettype=JobStepDM&parameteruid=" + created.body(), null).body();
		assertTrue(audit.contains("\"parameteruid\":\"" + created.body() + "\""), audit);
	}
}
