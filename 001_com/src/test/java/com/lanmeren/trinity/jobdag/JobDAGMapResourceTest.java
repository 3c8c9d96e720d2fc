/*
 * Drives one job DAG through the web API: it is created, given a map of two jobs, masked, given a
 * transaction date and checked in, and each step is read back through its own endpoint. A second
 * test sends a map with a cycle and expects it to be refused.
 */
package com.lanmeren.trinity.jobdag;

import static com.lanmeren.trinity.TestWebService.callOk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A job DAG through its life, and the DAG validation of its map. */
class JobDAGMapResourceTest {

	@Test
	void dagIsMappedMaskedDatedAndCheckedIn() throws Exception {
		// D followed by eight uppercase hex characters of a UUID makes a DAG name unique per run.
		String name = "D" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String dag = "{\"dagname\":\"" + name + "\",\"categoryuid\":\"" + UUID.randomUUID() + "\",\"domainuid\":\""
				+ UUID.randomUUID() + "\",\"activate\":\"1\",\"xmldata\":\"<dag/>\"}";
		// The create response is the uid as a JSON string, so its quotes are removed before the
		// uid goes into later paths.
		String dagUid = callOk("POST", "/current/job-dag-resource/create", dag).body().replace("\"", "").trim();

		String a = UUID.randomUUID().toString();
		String b = UUID.randomUUID().toString();
		// Job a leads to job b on success; both uids must then show up in the list of DAG map
		// jobs.
		callOk("POST", "/current/job-dag-map-resource/create-jobdag-map", "{\"jobdaguid\":\"" + dagUid + "\",\"dagmap\":\"<dag>"
				+ "<job jobuid='" + a + "'><next jobuid='" + b + "' condition='if(success)'/></job><job jobuid='" + b + "'/></dag>\"}");
		String jobs = callOk("GET", "/current/view-dagmapjob-resource/visit-all", null).body();
		assertTrue(jobs.contains(a) && jobs.contains(b), jobs);

		// Marks job b to be skipped; reading the masks back for this DAG must show the skip type.
		callOk("POST", "/current/job-dag-mask-resource/edit-jobdag-mask", "{\"jobdaguid\":\"" + dagUid
				+ "\",\"dagmask\":\"<jobdagmask><mask jobuid='" + b + "' type='skip'/></jobdagmask>\"}");
		assertTrue(callOk("GET", "/current/job-dag-mask-resource/visit-jobdag-masks-by-jobdaguids?jobdaguid=" + dagUid, null)
				.body().contains("skip"));

		// The transaction date is sent both as text and as numeric date and time fields; the
		// read-back checks only the text form.
		callOk("POST", "/current/job-dag-txdate-resource/reset-job-dag-txdate", "{\"jobdaguid\":\"" + dagUid
				+ "\",\"txdate\":\"2027-01-05\",\"lasttaskdate\":20270105,\"lasttasktime\":830}");
		assertTrue(callOk("GET", "/current/job-dag-txdate-resource/visit-job-dag-txdate/" + dagUid, null).body()
				.contains("2027-01-05"));

		// The check-in comment first must then appear in this DAG's version history.
		callOk("POST", "/current/job-dag-resource/checkin/" + dagUid + "?comment=first", null);
		assertTrue(callOk("GET", "/current/jobdagversionhistory-resource/visit-histories-by-jobdaguid?jobdaguid=" + dagUid, null)
				.body().contains("first"));
	}

	@Test
	void dagWithACycleIsRefused() throws Exception {
		// a and b point at each other, a two-job cycle.
		String dag = "<dag><job jobuid='a'><next jobuid='b'/></job><job jobuid='b'><next jobuid='a'/></job></dag>";
		String body = "{\"jobdaguid\":\"" + UUID.randomUUID() + "\",\"dagmap\":\"" + dag + "\"}";
		// The raw response is kept here because this call is expected to fail: the server answers
		// 500 and the body must mention the cycle.
		HttpResponse<String> response = TestWebService.call("POST", "/current/job-dag-map-resource/create-jobdag-map",
				body, TestWebService.token());
		assertEquals(500, response.statusCode(), response.body());
		assertTrue(response.body().contains("cycle"), response.body());
	}
}
