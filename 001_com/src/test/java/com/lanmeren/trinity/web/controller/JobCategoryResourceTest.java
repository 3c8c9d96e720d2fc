/*
 * Tests job categories and job groups through the running web service: creating, listing and
 * removing them, and refusing a repeated category name. Each test starts from a new entity made by
 * JobFixtures, so the lists hold only what that test created.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newEntity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Job categories and job groups, through the started web service. */
class JobCategoryResourceTest {

	@Test
	void categoryTreeAndGroupAreCreatedListedAndRemoved() throws Exception {
		String entity = newEntity();
		String category = newCategory(entity, "daily");

		HttpResponse<String> list = call("GET", "/category-resource/visit-categories-by-entityuid/" + entity, null);
		assertEquals(200, list.statusCode(), list.body());
		// The category was created as daily and is listed as DAILY.
		assertTrue(list.body().contains(category) && list.body().contains("DAILY"), list.body());

		HttpResponse<String> group = call("POST", "/jobgroup-resource/create-jobgroup",
				"{\"jobgroupname\":\"NIGHT\",\"busentityuid\":\"" + entity + "\"}");
		assertEquals(200, group.statusCode(), group.body());
		// The new group's uid is read from the jobgroupuid field of the answer and searched for in
		// the entity's group list.
		String groupUid = new ObjectMapper().readTree(group.body()).path("jobgroupuid").asText();
		HttpResponse<String> groups = call("GET", "/jobgroup-resource/visit-jobgroup-by-entityuid?busentityuid=" + entity, null);
		assertTrue(groups.body().contains(groupUid), groups.body());

		// Groups are removed by DELETE with the uid as a query parameter; categories are removed
		// below by GET with the uid in the path.
		assertEquals(200, call("DELETE", "/jobgroup-resource/remove-jobgroup?jobgroupuid=" + groupUid, null).statusCode());
		assertFalse(call("GET", "/jobgroup-resource/visit-jobgroup-by-entityuid?busentityuid=" + entity, null).body()
				.contains(groupUid));

		assertEquals(200, call("GET", "/category-resource/remove-category/" + category, null).statusCode());
		JsonNode after = new ObjectMapper().readTree(
				call("GET", "/category-resource/visit-categories-by-entityuid/" + entity, null).body());
		// The whole listing is serialized and searched, so the removed uid must appear nowhere in
		// it.
		assertFalse(after.toString().contains(category), after.toString());
	}

	@Test
	void duplicateCategoryNameIsRefused() throws Exception {
		String entity = newEntity();
		newCategory(entity, "weekly");
		// The same name in upper case under the same entity is refused, so weekly and WEEKLY count
		// as one name here.
		HttpResponse<String> again = call("POST", "/category-resource/create-category/" + entity,
				"{\"categoryname\":\"WEEKLY\"}");
		assertNotEquals(200, again.statusCode());
		assertTrue(again.body().contains("Duplicate Category Name"), again.body());
	}
}
