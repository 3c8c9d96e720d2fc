/*
 * Walks one job flow through its endpoints: create, attach a flow map, set a mask, reset its
 * transaction date and check in with a comment, reading back each step. Every later call uses the
 * flow uid from create, so the steps must run in this order.
 */
package com.lanmeren.trinity.lib.dryrun;

import static com.lanmeren.trinity.TestWebService.callOk;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A job flow through its life: created (checked out), mapped, masked, dated, checked in. */
class JobFlowResourceTest {

	@Test
	void flowIsMappedMaskedDatedAndCheckedIn() throws Exception {
		String name = "F" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		String flow = "{\"flowname\":\"" + name + "\",\"categoryuid\":\"" + UUID.randomUUID() + "\",\"domainuid\":\""
				+ UUID.randomUUID() + "\",\"activate\":\"1\",\"xmldata\":\"<flow/>\"}";
		// The create answer is a quoted string; quotes and surrounding whitespace are removed to
		// leave the bare uid.
		String flowUid = callOk("POST", "/current/job-flow-resource/create", flow).body().replace("\"", "").trim();

		String jobUid = UUID.randomUUID().toString();
		// Attributes in the XML use single quotes, so it sits inside the JSON string without
		// escaping; its one job uid is then looked for in the mapped-jobs view.
		callOk("POST", "/current/job-flow-map-resource/create-jobflow-map", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"flowmap\":\"<flow><level id='1'><job id='1' uuid='" + jobUid + "'/></level></flow>\"}");
		assertTrue(callOk("GET", "/current/view-flowmapjob-resource/visit-all", null).body().contains(jobUid));

		callOk("POST", "/current/job-flow-mask-resource/edit-flow-mask", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"flowmask\":\"<mask><job uuid='" + jobUid + "' type='skip'/></mask>\"}");
		assertTrue(callOk("GET", "/current/job-flow-mask-resource/visit-flow-masks-by-jobflowuids?jobflowuid=" + flowUid, null)
				.body().contains("skip"));

		callOk("POST", "/current/job-flow-txdate-resource/reset-job-flow-txdate", "{\"jobflowuid\":\"" + flowUid
				+ "\",\"txdate\":\"2027-01-05\",\"lasttaskdate\":20270105,\"lasttasktime\":830}");
		assertTrue(callOk("GET", "/current/job-flow-txdate-resource/visit-job-flow-txdate/" + flowUid, null).body()
				.contains("2027-01-05"));

		// The check-in comment goes as a query parameter, and the flow's version history must then
		// list it.
		callOk("POST", "/current/job-flow-resource/checkin/" + flowUid + "?comment=first", null);
		assertTrue(callOk("GET", "/current/jobflowversionhistory-resource/visit-histories-by-jobflowuid?jobflowuid=" + flowUid,
				null).body().contains("first"));
	}
}
