/*
 * Checks pluginlets, plugins and big-data listings through the running web service. A pluginlet is
 * filed in a new category, checked in and then checked out again; the test then reads its category
 * relation, its version history and the audit entry of the check-out. A plugin and its licence row
 * are written straight into the database before the plugin and its licence state are read. The
 * big-data test only checks that both listings answer.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestDatabase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Plugins, pluginlets and big-data objects, through the started web service. */
class PluginResourceTest {

	@Test
	void pluginletIsFiledInACategoryCheckedInAndOutAgain() throws Exception {
		HttpResponse<String> category = call("POST", "/pluginletcategory-resource/create-pluginletcategory",
				"{\"pluginletcategoryname\":\"MASKING\",\"description\":\"\"}");
		assertEquals(200, category.statusCode(), category.body());
		// The category create call answers with JSON, so the uid is read from its
		// pluginletcategoryuid field.
		String categoryUid = new ObjectMapper().readTree(category.body()).path("pluginletcategoryuid").asText();

		// The pluginlet uid is chosen by the test and sent in the body, so later calls can use it
		// without parsing the reply.
		String uid = UUID.randomUUID().toString();
		HttpResponse<String> created = call("POST", "/pluginlet-resource/create-pluginlet",
				"{\"pluginletuid\":\"" + uid + "\",\"pluginletname\":\"MASK_ID\",\"type\":\"T\",\"incount\":1,\"outcount\":1,"
						+ "\"description\":\"\",\"status\":\"O\",\"activate\":\"1\",\"attribute\":\"\","
						+ "\"pluginletxml\":\"<pluginlet/>\",\"pluginletcategoryuid\":\"" + categoryUid + "\"}");
		assertEquals(200, created.statusCode(), created.body());

		assertEquals(200, call("POST", "/pluginlet-resource/checkin/" + uid + "?comment=v1", null).statusCode());
		// Check-in must leave a relation from the pluginlet to the category named at creation.
		String relation = call("GET", "/pluginletrelation-resource/visit-relation-by-pluginletuid/" + uid, null).body();
		assertTrue(relation.contains(categoryUid), relation);
		String history = call("GET", "/pluginletversionhistory-resource/visit-histories-by-pluginletuid?pluginletuid=" + uid, null).body();
		assertTrue(history.contains("v1"), history);

		// Creating a check-out status checks the pluginlet out again; its audit entry must
		// describe the pluginlet as the category name, a dot and the pluginlet name.
		assertEquals(200, call("POST", "/pluginletcheckoutstatus-resource/create-status/" + uid + "?comment=v2", null).statusCode());
		String audit = call("GET", "/auditing-resource/visit-all-auditings?targettype=PluginletCheckOutStatus&parameteruid=" + uid, null).body();
		assertTrue(audit.contains("\"parameterdescription\":\"MASKING.MASK_ID\""), audit);
	}

	@Test
	void pluginLicenceIsRefusedWithoutALicence() throws Exception {
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
			// ON CONFLICT DO NOTHING lets the test run again against a database that already holds
			// these rows.
			s.execute("INSERT INTO plugin (pluginid, plugintype, pluginname) VALUES ('TEST.READER', 'R', 'TestReader') ON CONFLICT DO NOTHING");
			s.execute("INSERT INTO pluginlicense (pluginid, licensekey) VALUES ('TEST.READER', 'A1B2C3') ON CONFLICT DO NOTHING");
		}
		HttpResponse<String> plugin = call("GET", "/plugin-resource/visit-plugin-by-pluginuid/TEST.READER", null);
		assertEquals(200, plugin.statusCode(), plugin.body());
		assertTrue(plugin.body().contains("TestReader"), plugin.body());

		HttpResponse<String> valid = call("GET", "/plugin-resource/is-plugin-license-valid?pluginid=TEST.READER", null);
		assertEquals(200, valid.statusCode(), valid.body());
		// asBoolean(true) turns a missing TEST.READER key into true, so the assertion passes only
		// when the service explicitly answers false for the plugin despite its stored key.
		assertEquals(false, new ObjectMapper().readTree(valid.body()).path("TEST.READER").asBoolean(true), valid.body());
	}

	@Test
	void bigDataLibrariesAndObjectsAreListed() throws Exception {
		assertEquals(200, call("GET", "/bdlib-resource/visit-all", null).statusCode());
		assertEquals(200, call("GET", "/bdobj-resource/visit-all", null).statusCode());
	}
}
