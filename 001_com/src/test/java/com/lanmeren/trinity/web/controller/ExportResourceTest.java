/*
 * Tests the export and import of jobs and DAGs through the running web service. A case builds an
 * entity, a category and a job with the JobFixtures helpers, checks the job in, exports it through
 * export-job-flow-dag, and reads the first field of the answer: the field name is the file name
 * and its value is the XML. The original is then removed and the file imported as one entry of a
 * JSON array. The job is looked up again by entity, category EXPORT and name, and because the
 * entries ask to keep the original uuid, the result must contain the old uid. The private helpers
 * package these steps, and each case changes the import entry to cover one option.
 */
package com.lanmeren.trinity.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanmeren.trinity.web.controller.JobFixtures.call;
import static com.lanmeren.trinity.web.controller.JobFixtures.newCategory;
import static com.lanmeren.trinity.web.controller.JobFixtures.newJob;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Export and import: a job goes out to a file and comes back in, through the web service. */
class ExportResourceTest {

	/**
	 * One shared mapper, used both to parse answers and to build import entries.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void exportedJobIsCheckedAndImportedBack() throws Exception {
		// The entity name is BE_ plus the first eight characters of a random UUID in upper case,
		// 11 characters in all, so each run gets a new entity.
		String entityName = "BE_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		HttpResponse<String> entity = call("POST", "/entity-resource/create-entity", "{\"busentityname\":\"" + entityName + "\"}");
		// The raw body of the create call is passed on as the entity uid.
		String category = newCategory(entity.body(), "export");
		String job = newJob(category, "SHIPPED");
		// The job is checked in before export, as the export helper below also does for jobs.
		call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=out", null);

		HttpResponse<String> export = call("POST", "/export-resource/export-job-flow-dag",
				"[{\"uid\":\"" + job + "\",\"type\":\"Job\",\"isLastVersion\":false,\"relationsJobDependency\":false,"
						+ "\"relationsJobStream\":false,\"exportRelationJobs\":false}]");
		assertEquals(200, export.statusCode(), export.body());
		// The answer is a JSON object. Its first field is taken, with the file name as the key and
		// the XML as the text value.
		Map.Entry<String, JsonNode> file = JSON.readTree(export.body()).properties().iterator().next();
		String xml = file.getValue().asText();
		assertTrue(xml.contains("SHIPPED") && xml.contains(job), xml);

		// The check entry names the target entity, the EXPORT category, the job name and the file,
		// and asks to keep the original uuid. The import-check answer must mention the file name.
		ObjectNode check = JSON.createObjectNode().put("busentityname", entityName).put("categoryname", "EXPORT")
				.put("name", "SHIPPED").put("filename", file.getKey()).put("xmldata", xml).put("isuseoriginaluuid", true);
		HttpResponse<String> checked = call("POST", "/export-resource/import-check", JSON.createArrayNode().add(check).toString());
		assertEquals(200, checked.statusCode(), checked.body());
		assertTrue(checked.body().contains(file.getKey()), checked.body());

		// The job is removed before import, so the job found by name afterwards can only come from
		// the import.
		assertEquals(200, call("GET", "/job-resource/remove-job/" + job, null).statusCode());
		// The import entry is a copy of the check entry with the import options added: add mode,
		// type Job, an empty resource option and fixed flags.
		ArrayNode files = JSON.createArrayNode().add(check.deepCopy().put("mode", "add").put("filetype", "Job")
				.put("resourceoption", "").put("isresourceexistimportjob", true).put("isoverwritedependency", false)
				.put("isoverwritestream", false).put("isonlydepandstream", false));
		HttpResponse<String> imported = call("POST", "/export-resource/import", files.toString());
		assertEquals(200, imported.statusCode(), imported.body());
		HttpResponse<String> back = call("GET", "/job-resource/visit-job-by-jobname/" + entityName + "/EXPORT/SHIPPED", null);
		assertEquals(200, back.statusCode(), back.body());
		// The lookup by entity, category and name must return the removed job's uid, because the
		// original uuid was kept.
		assertTrue(back.body().contains(job), back.body());
	}

	@Test
	void jobWithAnAmpersandInItsNameComesBack() throws Exception {
		String entityName = newEntityName();
		// The job name holds an ampersand, which must survive both the export XML and the import.
		String job = newJob(newCategory(entityUid(entityName), "export"), "R&D");
		HttpResponse<String> imported = importFile(importEntry(entityName, "R&D", "Job", removed(job), "", ""));
		assertEquals(200, imported.statusCode(), imported.body());
		// The ampersand is sent as %26 in the lookup path so it stays part of the name.
		HttpResponse<String> back = call("GET", "/job-resource/visit-job-by-jobname/" + entityName + "/EXPORT/R%26D", null);
		assertTrue(back.body().contains(job), back.body());
	}

	@Test
	void onlineDateTimeIsKeptAfterAnOptionForAllResources() throws Exception {
		String entityName = newEntityName();
		String job = newJob(newCategory(entityUid(entityName), "export"), "DATED");
		// The all:o resource option is given together with an online date-time, which the job read
		// back must still carry.
		HttpResponse<String> imported = importFile(importEntry(entityName, "DATED", "Job", removed(job), "all:o", "20300101000000"));
		assertEquals(200, imported.statusCode(), imported.body());
		HttpResponse<String> back = call("GET", "/job-resource/visit-job-by-jobname/" + entityName + "/EXPORT/DATED", null);
		assertTrue(back.body().contains("20300101000000"), back.body());
	}

	@Test
	void dagImportedWithUidMapModeFindsItsJob() throws Exception {
		String entityName = newEntityName();
		String category = newCategory(entityUid(entityName), "export");
		String job = newJob(category, "MAPPED");
		// The DAG create answer is a quoted uid, so its quotes and whitespace are stripped to get
		// the bare value.
		String dag = call("POST", "/job-dag-resource/create", "{\"dagname\":\"DAGGED\",\"categoryuid\":\"" + category
				+ "\",\"domainuid\":\"default\",\"activate\":\"1\",\"xmldata\":\"<dag/>\"}").body().replace("\"", "").trim();
		// The map ties the DAG to the job by uid. The job itself is kept, so the imported DAG has
		// a job to find.
		assertEquals(200, call("POST", "/job-dag-map-resource/create-jobdag-map", "{\"jobdaguid\":\"" + dag
				+ "\",\"dagmap\":\"<dag><job jobuid='" + job + "'/></dag>\"}").statusCode());
		// The DAG is checked in through its own resource, because the export helper checks in only
		// jobs.
		call("POST", "/job-dag-resource/checkin/" + dag + "?comment=out", null);
		Map.Entry<String, JsonNode> file = export(dag, "JobDAG");
		// The DAG is deleted before import, so the listing at the end can only show the imported
		// one.
		assertEquals(200, call("DELETE", "/job-dag-resource/delete/" + dag, null).statusCode());
		// The file is imported as type DAG with the mm:uid option, and the answer must not report
		// that anything does not exist.
		HttpResponse<String> imported = importFile(importEntry(entityName, "DAGGED", "DAG", file, "mm:uid", ""));
		assertEquals(200, imported.statusCode(), imported.body());
		assertFalse(imported.body().contains("does not exist"), imported.body());
		assertTrue(call("GET", "/job-dag-resource/visit-jobdags-by-categoryuid/" + category, null).body().contains("DAGGED"));
	}

	@Test
	void importWithoutTheResourceExistFlagTakesItsDefault() throws Exception {
		String entityName = newEntityName();
		String job = newJob(newCategory(entityUid(entityName), "export"), "SHIPPED");
		// The entry is built by the helper and then loses its resource-exist flag, so the import
		// runs with the service's default for a missing flag.
		ObjectNode entry = importEntry(entityName, "SHIPPED", "Job", removed(job), "", "");
		entry.remove("isresourceexistimportjob");
		HttpResponse<String> imported = importFile(entry);
		assertEquals(200, imported.statusCode(), imported.body());
		assertEquals(200, call("GET", "/job-resource/visit-job-by-jobname/" + entityName + "/EXPORT/SHIPPED", null).statusCode());
	}

	@Test
	void overwriteOfAMissingJobWithoutTargetLogsTheJob() throws Exception {
		String entityName = newEntityName();
		String job = newJob(newCategory(entityUid(entityName), "export"), "SHIPPED");
		// Overwrite mode without the entity, category or original-uuid fields. The job was
		// removed, so there is nothing to overwrite.
		ObjectNode entry = importEntry(entityName, "SHIPPED", "Job", removed(job), "", "").put("mode", "overwrite");
		entry.remove("busentityname");
		entry.remove("categoryname");
		entry.remove("isuseoriginaluuid");
		HttpResponse<String> imported = importFile(entry);
		assertEquals(200, imported.statusCode(), imported.body());
		// The answer must log the job by entity, EXPORT and name, joined by double colons. The \\n
		// in the Java string is a backslash followed by n, which is how a line break appears
		// inside the JSON text of the body.
		assertTrue(imported.body().contains("\\nJob [" + entityName + "::EXPORT::SHIPPED]"), imported.body());
	}

	@Test
	void jobThatDependsOnItselfComesBack() throws Exception {
		String entityName = newEntityName();
		String job = newJob(newCategory(entityUid(entityName), "export"), "SELFISH");
		// A rule whose job and dependency job are the same uid; the answer must echo that uid.
		HttpResponse<String> rule = call("POST", "/dependency-resource/add-job-dependency-rules", "[{\"jobuid\":\"" + job
				+ "\",\"depjobuid\":\"" + job + "\",\"activate\":\"1\",\"rule\":\"S()\",\"synchronized_setting\":\"0\",\"major\":\"1\"}]");
		assertTrue(rule.body().contains(job), rule.body());
		call("POST", "/job-resource/checkin-job-by-jobuid/" + job + "?comment=out", null);
		// Unlike the other exports, relationsJobDependency is true here, so the file must carry a
		// JobDependencyRule element.
		HttpResponse<String> export = call("POST", "/export-resource/export-job-flow-dag",
				"[{\"uid\":\"" + job + "\",\"type\":\"Job\",\"isLastVersion\":false,\"relationsJobDependency\":true,"
						+ "\"relationsJobStream\":false,\"exportRelationJobs\":false}]");
		assertEquals(200, export.statusCode(), export.body());
		Map.Entry<String, JsonNode> file = JSON.readTree(export.body()).properties().iterator().next();
		assertTrue(file.getValue().asText().contains("<JobDependencyRule>"), file.getValue().asText());
		assertEquals(200, call("GET", "/job-resource/remove-job/" + job, null).statusCode());

		// The file, which includes the job's rule on itself, is imported after the job was
		// removed. The answer must name the file, and the job must come back with its uid.
		HttpResponse<String> imported = importFile(importEntry(entityName, "SELFISH", "Job", file, "", ""));
		assertEquals(200, imported.statusCode(), imported.body());
		assertTrue(imported.body().contains(file.getKey()), imported.body());
		HttpResponse<String> back = call("GET", "/job-resource/visit-job-by-jobname/" + entityName + "/EXPORT/SELFISH", null);
		assertTrue(back.body().contains(job), back.body());
	}

	/**
	 * Same naming as the first test: BE_ plus eight upper-case characters of a random UUID.
	 */
	private static String newEntityName() {
		return "BE_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	/**
	 * Creates the entity and returns the raw answer body, which callers use as its uid.
	 */
	private static String entityUid(String entityName) throws Exception {
		return call("POST", "/entity-resource/create-entity", "{\"busentityname\":\"" + entityName + "\"}").body();
	}

	/** Exports the job (checked in first) or DAG alone; returns the file name and its XML. */
	private static Map.Entry<String, JsonNode> export(String uid, String type) throws Exception {
		// Only jobs are checked in here, so a DAG caller must check its DAG in first.
		if ("Job".equals(type)) {
			call("POST", "/job-resource/checkin-job-by-jobuid/" + uid + "?comment=out", null);
		}
		HttpResponse<String> export = call("POST", "/export-resource/export-job-flow-dag",
				"[{\"uid\":\"" + uid + "\",\"type\":\"" + type + "\",\"isLastVersion\":false,\"relationsJobDependency\":false,"
						+ "\"relationsJobStream\":false,\"exportRelationJobs\":false}]");
		assertEquals(200, export.statusCode(), export.body());
		// Returns the first field of the answer, which holds the file name and the XML.
		return JSON.readTree(export.body()).properties().iterator().next();
	}

	/** Exports the job, then removes it; returns the file. */
	private static Map.Entry<String, JsonNode> removed(String job) throws Exception {
		// The export must come first, because after removal there is no job left to export.
		Map.Entry<String, JsonNode> file = export(job, "Job");
		assertEquals(200, call("GET", "/job-resource/remove-job/" + job, null).statusCode());
		return file;
	}

	/** The import entry that adds the exported file back into its entity's category EXPORT under the name. */
	private static ObjectNode importEntry(String entityName, String name, String fileType,
			Map.Entry<String, JsonNode> file, String option, String onlineDateTime) {
		// Every import option is set, so a test can drop or change one field and leave the rest as
		// in the first test.
		return JSON.createObjectNode().put("busentityname", entityName).put("categoryname", "EXPORT").put("name", name)
				.put("filename", file.getKey()).put("xmldata", file.getValue().asText()).put("isuseoriginaluuid", true)
				.put("mode", "add").put("filetype", fileType).put("resourceoption", option).put("onlinedatetime", onlineDateTime)
				.put("isresourceexistimportjob", true).put("isoverwritedependency", false).put("isoverwritestream", false)
				.put("isonlydepandstream", false);
	}

	private static HttpResponse<String> importFile(ObjectNode entry) throws Exception {
		// Wraps the single entry in a JSON array, the shape the import call takes.
		return call("POST", "/export-resource/import", JSON.createArrayNode().add(entry).toString());
	}
}
