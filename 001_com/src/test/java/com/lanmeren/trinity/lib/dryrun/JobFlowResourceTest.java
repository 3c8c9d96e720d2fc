package com.lanmeren.trinity.lib.dryrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.trinity.TestWebService;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A job flow through its life: created (checked out), mapped, masked, dated, checked in. */
class JobFlowResourceTest {

	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		HttpResponse<String> response = TestWebService.call(method, path, body, TestWebService.token());
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	@Test
	void flowIsMappedMaskedDatedAndCheckedIn() throws Exception {
		String name = "F" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String flow = "{\"flowname\":\"" + name + "\",\"categoryuid\":\"" + UUID.randomUUID() + "\",\"domainuid\":\""
				+ UUID.randomUUID() + "\",\"activate\":\"1\",\"xmldata\":\"<flow/>\"}";
		String flowUid = call("POST", "/current/job-flow-resource/create", flow).body().replace("\"", "").trim();

		String jobUid = UUID.randomUUID().toString();
		call("POST", "/current/job-flow-map-resource/create-jobflow-map", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"flowmap\":\"<flow><level id='1'><job id='1' uuid='" + jobUid + "'/></level></flow>\"}");
		assertTrue(call("GET", "/current/view-flowmapjob-resource/visit-all", null).body().contains(jobUid));

		call("POST", "/current/job-flow-mask-resource/edit-flow-mask", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"flowmask\":\"<mask><job uuid='" + jobUid + "' type='skip'/></mask>\"}");
		assertTrue(call("GET", "/current/job-flow-mask-resource/visit-flow-masks-by-jobflowuids?jobflowuid=" + flowUid, null)
				.body().contains("skip"));

		call("POST", "/current/job-flow-txdate-resource/reset-job-flow-txdate", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"txdate\":\"2027-01-05\",\"lasttaskdate\":20270105,\"lasttasktime\":830}");
		assertTrue(call("GET", "/current/job-flow-txdate-resource/visit-job-flow-txdate/" + flowUid, null).body()
				.contains("2027-01-05"));

		call("POST", "/current/job-flow-resource/checkin/" + flowUid + "?comment=first", null);
		assertTrue(call("GET", "/current/jobflowversionhistory-resource/visit-histories-by-jobflowuid?jobflowuid=" + flowUid,
				null).body().contains("first"));
	}
}
