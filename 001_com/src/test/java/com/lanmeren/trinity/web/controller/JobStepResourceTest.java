package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;
import static com.lanmeren.trinity.web.controller.JobFixtures.newStep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Job steps (group 7), through the started web service. */
class JobStepResourceTest {

	@Test
	void stepsAreAppendedAndReordered() throws Exception {
		String job = newJob(newCategory(newEntity(), "steps"), "STEPPED");
		String first = newStep(job, "first", "A", "{\"prop\":[{\"name\":\"command\",\"value\":\"echo 1\"}]}");
		String second = newStep(job, "second", "A", "{\"prop\":[{\"name\":\"command\",\"value\":\"echo 2\"}]}");

		HttpResponse<String> moved = call("PATCH", "/job-step-resource/change-step-sequence/" + second + "?stepseq=1", null);
		assertEquals(200, moved.statusCode(), moved.body());
		JsonNode steps = new ObjectMapper().readTree(call("GET", "/job-step-resource/visit-steps-by-jobuid?jobuid=" + job, null).body());
		for (JsonNode step : steps) {
			assertEquals(step.path("stepuid").asText().equals(second) ? 1 : 2, step.path("stepseq").asInt(), steps.toString());
		}
		assertTrue(steps.toString().contains(first), steps.toString());
	}

	@Test
	void controlCharactersOfACommandKeepTheirCaretNotation() throws Exception {
		String job = newJob(newCategory(newEntity(), "ctrl"), "CTRL");
		String step = newStep(job, "ctrl", "A",
				"{\"prop\":[{\"name\":\"command\",\"value\":\"a^Ab<c\",\"usectrchar\":\"true\"}]}");
		String read = call("GET", "/job-step-resource/visit-step-by-stepuid/" + step, null).body();
		assertTrue(read.contains("a^Ab<c"), read);
	}
}
