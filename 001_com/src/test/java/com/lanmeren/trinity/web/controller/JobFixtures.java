package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.util.UUID;

/** Calls of the job tests: a logged-in call, and a new entity, category, job and step. */
public final class JobFixtures {

	private JobFixtures() {
	}

	static HttpResponse<String> call(String method, String path, String body) throws Exception {
		return TestWebService.call(method, "/4100" + path, body);
	}

	/** A new business entity, the root of a category tree; returns its uid. */
	public static String newEntity() throws Exception {
		HttpResponse<String> r = call("POST", "/entity-resource/create-entity",
				"{\"busentityname\":\"BE_" + UUID.randomUUID().toString().substring(0, 8) + "\"}");
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	public static String newCategory(String entityUid, String name) throws Exception {
		HttpResponse<String> r = call("POST", "/category-resource/create-category/" + entityUid,
				"{\"categoryname\":\"" + name + "\"}");
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	public static String newJob(String categoryUid, String name) throws Exception {
		HttpResponse<String> r = call("POST", "/job-resource/create-job",
				"{\"jobName\":\"" + name + "\",\"categoryuid\":\"" + categoryUid + "\",\"jobtype\":\"1\"}");
		assertEquals(200, r.statusCode(), r.body());
		return r.body();
	}

	/** A new step of the given type at the end of the job; xmldata is its props as JSON. */
	static String newStep(String job, String name, String type, String xmldata) throws Exception {
		HttpResponse<String> r = call("POST", "/job-step-resource/create-step",
				"{\"jobuid\":\"" + job + "\",\"stepname\":\"" + name + "\",\"steptype\":\"" + type
						+ "\",\"activate\":\"1\",\"successrule\":\"1\",\"xmldata\":" + xmldata + "}");
		assertEquals(200, r.statusCode(), r.body());
		return new ObjectMapper().readTree(r.body()).path("stepuid").asText();
	}
}
