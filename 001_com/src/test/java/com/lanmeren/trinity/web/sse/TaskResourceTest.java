/*
 * Tests reading and streaming tasks through the running web service. Task rows are written
 * straight into the database with insertTask, and jobs are created through JobFixtures where one
 * is needed. One test reads a task back, and one filters the all-view by domain, business entity
 * and category. Another listens on the queue monitor's event stream while a task is inserted. The
 * last runs two jobs at given times and reads them back from the waiting list.
 */
package com.lanmeren.trinity.web.sse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestDatabase;
import com.lanmeren.trinity.TestWebService;
import com.lanmeren.trinity.web.controller.JobFixtures;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TaskResourceTest {

	private static String insertTask() throws Exception {
		return insertTask(UUID.randomUUID().toString());
	}

	/**
	 * Inserts a waiting task with fixed date, time and statuses for the given job or flow uid and
	 * returns the new task uid; taskstatus W and the taskdate value are what the read test looks
	 * for.
	 */
	private static String insertTask(String jobAndFlowUid) throws Exception {
		String taskUid = UUID.randomUUID().toString();
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO task (taskuid, runningcount, tasktype, jobandflowuid, taskdate, tasktime, jcsstatus, taskstatus, txdate) "
						+ "VALUES (?, 0, 'J', ?, 20270105, 830, 'S', 'W', '2027-01-05')")) {
			s.setString(1, taskUid);
			s.setString(2, jobAndFlowUid);
			s.executeUpdate();
		}
		return taskUid;
	}

	@Test
	void taskIsReadWithItsStatus() throws Exception {
		String taskUid = insertTask();
		HttpResponse<String> response = TestWebService.call("GET", "/current/task-resource/visit-task-by-taskuid/" + taskUid,
				null, TestWebService.token());
		assertEquals(200, response.statusCode(), response.body());
		// Spaces are stripped so the match holds however the service spaces its JSON.
		assertTrue(response.body().replace(" ", "").contains("\"taskstatus\":\"W\""), response.body());
		assertTrue(response.body().contains("20270105"), response.body());
	}

	@Test
	void allViewFilteredByDomainEntityAndCategoryLeavesOutOtherDomains() throws Exception {
		// The name is random, so the category filter below matches only this test's category.
		String name = "AV_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String category = JobFixtures.newCategory(JobFixtures.newEntity(), name);
		String inDefault = JobFixtures.newJob(category, "IN_DEFAULT");
		String inOther = JobFixtures.newJob(category, "IN_OTHER");
		// One prepared statement runs five SQL commands, and its eleven parameters follow them in
		// order. They are the new domain, the job kept in default, the job moved to the new
		// domain, the DAG row, and the DAG map that lists the moved job.
		try (Connection c = TestDatabase.connect(); PreparedStatement s = c.prepareStatement(
				"INSERT INTO domain (domainuid, name) VALUES (?, ?); UPDATE job SET domainuid = 'default' WHERE jobuid = ?; "
						+ "UPDATE job SET domainuid = ? WHERE jobuid = ?; INSERT INTO jobdag (jobdaguid, dagname, categoryuid, domainuid) "
						+ "VALUES (?, ?, ?, ?); INSERT INTO jobdagmap (jobdaguid, dagmap) VALUES (?, ?)")) {
			// the other job also stands in a DAG of the other domain
			String domain = UUID.randomUUID().toString();
			String dag = UUID.randomUUID().toString();
			s.setString(1, domain);
			s.setString(2, name);
			s.setString(3, inDefault);
			s.setString(4, domain);
			s.setString(5, inOther);
			s.setString(6, dag);
			s.setString(7, name);
			s.setString(8, category);
			s.setString(9, domain);
			s.setString(10, dag);
			s.setString(11, "<dag><job jobuid=\"" + inOther + "\"/></dag>");
			s.execute();
		}
		String kept = insertTask(inDefault);
		String other = insertTask(inOther);
		// %25 decodes to %, so businessEntity=BE_% is expected to match entity names starting with
		// BE_, as JobFixtures creates them; domain is sent as DEFAULT while the job row was set to
		// default.
		String body = TestWebService.callOk("GET", "/4100/all-view-resource/filtered-all-view-map?domain=DEFAULT"
				+ "&businessEntity=BE_%25&category=" + name, null).body();
		assertTrue(body.contains(kept), body);
		// The task of the job moved to the other domain must be left out.
		assertFalse(body.contains(other), body);
	}

	@Test
	void changedTaskReachesTheQueueMonitorsListener() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestWebService.BASE_URL
				+ "/current/task-resource/visit-tasks-by-taskconsolequeue"))
				.timeout(Duration.ofSeconds(60)).header("Accept", "text/event-stream")
				.header("Authorization", "Bearer " + TestWebService.token()).GET().build();
		// The monitor ends every listener at each ten-second poll; a poll that falls between
		// listening and the insert ends the stream empty, so that round is tried again.
		String body = "";
		String taskUid = null;
		// At most three rounds are run; a round counts only when the stream ends holding the uid
		// of the task inserted in that same round.
		for (int i = 0; i < 3 && (taskUid == null || !body.contains(taskUid)); i++) {
			CompletableFuture<HttpResponse<String>> events = HttpClient.newHttpClient().sendAsync(request,
					HttpResponse.BodyHandlers.ofString());
			// The short wait gives the listener time to register before the insert.
			Thread.sleep(300);
			taskUid = insertTask();
			// ofString completes only when the monitor ends the stream, so this waits for the next
			// poll.
			HttpResponse<String> response = events.get();
			assertEquals(200, response.statusCode(), response.body());
			body = response.body();
		}
		assertTrue(body.contains(taskUid), body);
		assertTrue(body.contains("\"tasks\""), body);
	}

	@Test
	void tasksRunBeforeAndAfterTenAreListedAsWaitingWithTheirTimes() throws Exception {
		String category = JobFixtures.newCategory(JobFixtures.newEntity(), "waiting");
		String early = JobFixtures.newJob(category, "EARLY");
		String late = JobFixtures.newJob(category, "LATE");
		// Shared start of both run requests; each request adds its job uid and a special time.
		String run = "{\"tasktype\":\"J\",\"txdate\":\"2026-01-04\",\"specialdate\":\"2026-01-05\",\"jobandflowuid\":\"";
		TestWebService.callOk("POST", "/4100/task-resource/run-tasks", "[" + run + early + "\",\"specialtime\":\"06:47:39\"},"
				+ run + late + "\",\"specialtime\":\"15:47:39\"}]");

		Map<String, Integer> times = new HashMap<>();
		for (JsonNode task : new ObjectMapper().readTree(TestWebService.callOk("GET",
				"/4100/current-task-resource/visit-waiting-tasks", null).body())) {
			times.put(task.path("jobandflowuid").asText(), task.path("tasktime").asInt());
		}
		// Times are read back as hhmmss numbers: 06:47:39 becomes 64739, dropping the leading
		// zero, and 15:47:39 becomes 154739.
		assertEquals(64739, times.get(early));
		assertEquals(154739, times.get(late));
	}
}
