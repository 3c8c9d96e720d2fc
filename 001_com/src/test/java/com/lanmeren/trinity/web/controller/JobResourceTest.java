/*
 * Drives the job endpoints of the running web service over HTTP. Each test builds its own business
 * entity, category and job through JobFixtures, so tests do not share rows. One test walks a job
 * through variables, two check-ins with an edit between them, a rollback and a search. The others
 * check three things: a rollback to a missing version leaves the job readable, a second job of the
 * same name in one category is refused, and a reset transaction date is read back.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Jobs: definition, variables, check-in, versions and search, through the started web service. */
class JobResourceTest {

	@Test
	void jobIsGivenVariablesVersionedAndRolledBack() throws Exception {
		String category = newCategory(newEntity(), "jobs");
		String job = newJob(category, "LOAD_SALES");

		// Variables are sent as a JSON array, so one call can add several; here a single region
		// variable is added.
		HttpResponse<String> vars = call("POST", "/job-variable-resource/add-variables-to-job",
				"[{\"jobuid\":\"" + job + "\",\"variablename\":\"region\",\"variablevalue\":\"north\"}]");
		assertEquals(200, vars.statusCode(), vars.body());
		String listed = call("GET", "/job-variable-resource/visit-variables-by-jobuid/" + job, null).body();
		// The name was sent in lower case but is looked for as REGION, so the test expects the
		// service to store variable names upper-cased.
		assertTrue(listed.contains("REGION") && listed.contains("north"), listed);

		assertEquals(200, call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=first", null).statusCode());
		// The job is checked out before it is edited and checked in again, giving two history
		// entries whose comments, first and second, the history query must return.
		assertEquals(200, call("POST", "/job-resource/checkout-job-by-jobuid/" + job + "?comment=edit", null).statusCode());
		HttpResponse<String> edit = call("POST", "/job-resource/edit-job/" + job, "{\"jobuid\":\"" + job
				+ "\",\"jobName\":\"LOAD_SALES\",\"categoryuid\":\"" + category + "\",\"jobtype\":\"1\",\"description\":\"daily load\"}");
		assertEquals(200, edit.statusCode(), edit.body());
		assertEquals(200, call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=second", null).statusCode());
		String history = call("GET", "/jobversionhistory-resource/visit-histories-by-jobuid?jobuid=" + job, null).body();
		assertTrue(history.contains("first") && history.contains("second"), history);

		// Version 1 is expected to hold the job as first checked in, before the edit added its
		// description, so after the rollback that description must be gone.
		HttpResponse<String> rollback = call("POST", "/job-resource/rollback-job/" + job + "?versionid=1&docheckin=true", null);
		assertEquals(200, rollback.statusCode(), rollback.body());
		String visit = call("GET", "/job-resource/visit-job-by-jobuid/" + job, null).body();
		assertFalse(visit.contains("daily load"), visit);

		// Neither the edit nor the rollback changed the job name, so searching by it must still
		// return the job's uid.
		String found = call("GET", "/job-resource/search-job?job=LOAD_SALES&codeconvert=false", null).body();
		assertTrue(found.contains(job), found);
	}

	@Test
	void rollbackToAVersionThatDoesNotExistFailsAndKeepsTheJob() throws Exception {
		String job = newJob(newCategory(newEntity(), "norollback"), "KEPT");
		assertEquals(200, call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=first", null).statusCode());

		// Only one check-in was made, so version 99 cannot exist; docheckin=false is sent, and the
		// job must still be readable after the failed call.
		HttpResponse<String> rollback = call("POST", "/job-resource/rollback-job/" + job + "?versionid=99&docheckin=false", null);
		assertNotEquals(200, rollback.statusCode(), rollback.body());
		HttpResponse<String> visit = call("GET", "/job-resource/visit-job-by-jobuid/" + job, null);
		assertEquals(200, visit.statusCode(), visit.body());
		assertTrue(visit.body().contains(job), visit.body());
	}

	@Test
	void duplicateJobNameInACategoryIsRefused() throws Exception {
		String category = newCategory(newEntity(), "dup");
		newJob(category, "ONCE");
		// The same name in the same category as the job just created must be refused with a
		// message naming the duplicate.
		HttpResponse<String> again = call("POST", "/job-resource/create-job",
				"{\"jobName\":\"ONCE\",\"categoryuid\":\"" + category + "\",\"jobtype\":\"1\"}");
		assertNotEquals(200, again.statusCode());
		assertTrue(again.body().contains("Duplicate Job Name"), again.body());
	}

	@Test
	void transactionDateIsResetAndReadBack() throws Exception {
		String job = newJob(newCategory(newEntity(), "txdate"), "DAILY");
		// The reset sends the transaction date as text together with the last task date and time
		// as numbers; only the date text is compared afterwards.
		HttpResponse<String> reset = call("POST", "/job-txdate-resource/reset-job-txdate", "{\"jobuid\":\"" + job
				+ "\",\"txdate\":\"2026-12-15\",\"lasttaskdate\":20261215,\"lasttasktime\":64739}");
		assertEquals(200, reset.statusCode(), reset.body());
		String read = call("GET", "/job-txdate-resource/visit-job-txdates?jobuid=" + job, null).body();
		// Spaces are stripped before the match so the check does not depend on how the service
		// spaces its JSON.
		assertTrue(read.replace(" ", "").contains("\"txdate\":\"2026-12-15\""), read);
	}
}
