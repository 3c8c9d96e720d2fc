/*
 * Covers reporting and operations endpoints: house-keeping rules, the task-status and DM record
 * reports, the configuration record and the operation mode. Where an endpoint reads tables that
 * other services fill, the test writes rows over JDBC through TestDatabase in the shape those
 * services write them, then reads them back over HTTP. Jobs for the DM report come from
 * JobFixtures. The configuration test saves the trinityconfig rows in a temporary table and
 * restores them in a finally block.
 */
package com.lanmeren.trinity.lib.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class OperationsResourceTest {

	@Test
	void houseKeepingRuleIsCreatedAndListed() throws Exception {
		// "HK" plus eight upper-case UUID characters, a fresh name on each run.
		String name = "HK" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		HttpResponse<String> created = TestWebService.call("POST", "/current/house-keeping-rule-resource/create-house-keeping-rule",
				"{\"name\":\"" + name + "\",\"description\":\"\",\"activate\":\"1\",\"type\":\"T\",\"value\":30}",
				TestWebService.token());
		assertEquals(200, created.statusCode(), created.body());

		HttpResponse<String> all = TestWebService.call("GET", "/current/house-keeping-rule-resource/visit-all-house-keeping-rule",
				null, TestWebService.token());
		assertTrue(all.body().contains(name), all.body());

		HttpResponse<String> bad = TestWebService.call("POST", "/current/house-keeping-rule-resource/create-house-keeping-rule",
				"{\"name\":\"" + name + "X\",\"activate\":\"1\",\"type\":\"Q\",\"value\":30}", TestWebService.token());
		// Type Q lies outside T and C; only the message text is checked, not the status code.
		assertTrue(bad.body().contains("type value can only be T or C"), bad.body());
	}

	@Test
	void taskStatusReportRunsOverTheTaskTables() throws Exception {
		// Every text filter is empty and every status flag true, so no task is filtered out; only
		// status 200 and a JSON array answer are checked.
		String search = "{\"entityName\":\"\",\"categoryName\":\"\",\"jobName\":\"\",\"domainName\":\"\",\"agentName\":\"\","
				+ "\"frequencyName\":\"\",\"jobStatus\":true,\"taskStatus\":{\"running\":true,\"success\":true,\"error\":true,"
				+ "\"timeOut\":true,\"waiting\":true,\"retry\":true,\"pending\":true,\"omit\":true},"
				+ "\"startTxDate\":\"\",\"endTxDate\":\"\",\"startExecutionDate\":\"\",\"endExecutionDate\":\"\"}";
		HttpResponse<String> report = TestWebService.call("POST", "/current/report/visit-taskstatus", search, TestWebService.token());
		assertEquals(200, report.statusCode(), report.body());
		assertTrue(report.body().startsWith("["), report.body());
	}

	@Test
	void dmRecordReportSumsTheLastSuccessfulRunOfEachStep() throws Exception {
		String jobName = "DMREC_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		// Entity, category dmrec and job are created in turn; the job uid ties the task and step
		// rows together.
		String job = newJob(newCategory(newEntity(), "dmrec"), jobName);
		String task = UUID.randomUUID().toString();
		try (Connection c = TestDatabase.connect()) {
			// One task of type J with status S and running count 2, pointing at the job.
			try (PreparedStatement s = c.prepareStatement("INSERT INTO task (taskuid, runningcount, tasktype, jobandflowuid, "
					+ "taskdate, tasktime, jcsstatus, taskstatus, txdate) VALUES (?, 2, 'J', ?, 20270105, 830, 'S', 'S', '2027-01-05')")) {
				s.setString(1, task);
				s.setString(2, job);
				s.executeUpdate();
			}
			// step runs as the job-control server writes them (JobDispatcherShareFunction.saveTaskStepFullLog)
			try (PreparedStatement s = c.prepareStatement("INSERT INTO TaskStepFullLog (TaskStepLogUID, TaskUID, RunningCount, JobUID,"
					+ "StepUID, StepSeq, StartDate, StartTime, EndDate, EndTime, ElapsedTime, ReturnCode, StepStatus, "
					+ "RecRead, RecInsert, RecUpdate, RecDelete, RecError1, RecError2, RecError3) VALUES (?, ?, ?, ?, ?, 1, 20270105, 83000, "
					+ "20270105, 83010, 10, 0, 'S', ?, 3, 0, 0, 0, 0, 1)")) {
				String step = UUID.randomUUID().toString();
				// Two runs of one step: running count 1 read 7 records and running count 2 read
				// 10, both inserting 3. The report sums the last successful run of each step, so
				// with one step it must show read 10, not 17, and insert 3, not 6.
				long[][] runs = { { 1, 7 }, { 2, 10 } };
				for (long[] run : runs) {
					s.setString(1, UUID.randomUUID().toString());
					s.setString(2, task);
					s.setInt(3, (int) run[0]);
					s.setString(4, job);
					s.setString(5, step);
					s.setLong(6, run[1]);
					s.executeUpdate();
				}
			}
		}
		// The job name narrows the report to this job, with "%" in the domain, agent and frequency
		// filters; exactly one row is expected.
		String search = "{\"entityName\":\"\",\"categoryName\":\"\",\"jobName\":\"" + jobName + "\",\"domainName\":\"%\",\"agentName\":\"%\","
				+ "\"frequencyName\":\"%\",\"jobStatus\":true,\"taskStatus\":{\"running\":true,\"success\":true,\"error\":true,"
				+ "\"timeOut\":true,\"waiting\":true,\"retry\":true,\"pending\":true,\"omit\":true},"
				+ "\"startTxDate\":\"\",\"endTxDate\":\"\",\"startExecutionDate\":\"\",\"endExecutionDate\":\"\"}";
		HttpResponse<String> report = TestWebService.call("POST", "/current/report/visit-dmrecord", search, TestWebService.token());
		assertEquals(200, report.statusCode(), report.body());
		JsonNode rows = new ObjectMapper().readTree(report.body());
		assertEquals(1, rows.size(), report.body());
		assertEquals(10, rows.get(0).path("readRecord").asLong(), report.body());
		assertEquals(3, rows.get(0).path("insertRecord").asLong(), report.body());
	}

	@Test
	void configurationPointsAtTheJobControlServerOfThisMachine() throws Exception {
		HttpResponse<String> config = TestWebService.call("GET", "/current/trinityconfig-resource/visit-trinityconfig", null,
				TestWebService.token());
		assertEquals(200, config.statusCode(), config.body());
		String body = config.body().replace(" ", "");
		// The configured primary host and port of the job-control server must be the local ones.
		assertTrue(body.contains("\"primaryhost\":\"127.0.0.1\""), body);
		assertTrue(body.contains("\"primaryport\":9191"), body);
	}

	@Test
	void operationModeOfTheJobControlServerIsReadBack() throws Exception {
		// the row as the job-control server writes it on resuming as primary (SuspendResumeUtil.updateOpMode)
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO opmode (lastupdatetime, opmode, status) VALUES (to_char(now(), 'YYYY-MM-DD HH24:MI:SS'), ?, ?)")) {
			// The table is emptied first so that the inserted row is the only one the endpoint can
			// read back.
			c.createStatement().executeUpdate("TRUNCATE TABLE opmode");
			s.setString(1, "primary");
			s.setString(2, "up");
			s.executeUpdate();
		}
		String body = TestWebService.callOk("GET", "/current/opmode-resource/visit-opmode", null).body().replace(" ", "");
		// The two members must sit next to each other, in this order.
		assertTrue(body.contains("\"opmode\":\"primary\",\"status\":\"up\""), body);
	}

	@Test
	void configurationSavedBackAsReadKeepsItsSmtpPassword() throws Exception {
		String path = "/current/trinityconfig-resource/";
		ObjectMapper json = new ObjectMapper();
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			// the row as it is now, put back at the end
			s.executeUpdate("CREATE TEMP TABLE saved_trinityconfig AS SELECT * FROM trinityconfig");
			try {
				ObjectNode config = (ObjectNode) json.readTree(TestWebService.callOk("GET", path + "visit-trinityconfig", null).body());
				config.put("smtppassword", "Mail#1234");
				// The first save sets a new SMTP password, and the read that follows may not echo
				// it as sent. That read is then saved back unchanged, and the password must read
				// the same again, so saving a configuration as read does not alter it.
				TestWebService.callOk("POST", path + "edit-trinityconfig", config.toString());
				String read = TestWebService.callOk("GET", path + "visit-trinityconfig", null).body();
				TestWebService.callOk("POST", path + "edit-trinityconfig", read);
				String again = TestWebService.callOk("GET", path + "visit-trinityconfig", null).body();
				assertEquals(json.readTree(read).path("smtppassword").asText(), json.readTree(again).path("smtppassword").asText(), again);
			} finally {
				// Runs even when an assertion fails: all rows are deleted, then the saved rows are
				// copied back.
				s.executeUpdate("DELETE FROM trinityconfig");
				s.executeUpdate("INSERT INTO trinityconfig SELECT * FROM saved_trinityconfig");
			}
		}
	}
}
