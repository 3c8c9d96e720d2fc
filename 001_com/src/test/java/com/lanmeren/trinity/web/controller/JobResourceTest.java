package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Jobs (group 6): definition, variables, check-in and versions, through the started web service. */
class JobResourceTest {

	@Test
	void jobIsCreatedGivenVariablesAndCheckedInAsAVersion() throws Exception {
		String category = newCategory(newEntity(), "jobs");
		String job = newJob(category, "LOAD_SALES");

		HttpResponse<String> visit = call("GET", "/job-resource/visit-job-by-jobuid/" + job, null);
		assertEquals(200, visit.statusCode(), visit.body());
		assertTrue(visit.body().contains("LOAD_SALES"), visit.body());

		HttpResponse<String> vars = call("POST", "/job-variable-resource/add-variables-to-job",
				"[{\"jobuid\":\"" + job + "\",\"variablename\":\"region\",\"variablevalue\":\"north\"}]");
		assertEquals(200, vars.statusCode(), vars.body());
		String listed = call("GET", "/job-variable-resource/visit-variables-by-jobuid/" + job, null).body();
		assertTrue(listed.contains("REGION") && listed.contains("north"), listed);

		HttpResponse<String> checkIn = call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=first", null);
		assertEquals(200, checkIn.statusCode(), checkIn.body());
		String history = call("GET", "/jobversionhistory-resource/visit-histories-by-jobuid?jobuid=" + job, null).body();
		assertTrue(history.contains("first"), history);

		String byCategory = call("GET", "/job-resource/visit-jobs-by-categoryuid/" + category, null).body();
		assertTrue(byCategory.contains(job), byCategory);
	}

	@Test
	void duplicateJobNameInACategoryIsRefused() throws Exception {
		String category = newCategory(newEntity(), "dup");
		newJob(category, "ONCE");
		HttpResponse<String> again = call("POST", "/job-resource/create-job",
				"{\"jobName\":\"ONCE\",\"categoryuid\":\"" + category + "\",\"jobtype\":\"1\"}");
		assertNotEquals(200, again.statusCode());
		assertTrue(again.body().contains("Duplicate Job Name"), again.body());
	}
}
