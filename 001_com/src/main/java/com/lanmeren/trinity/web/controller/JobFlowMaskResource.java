/*
 * Reads, edits and deletes job flow masks keyed by job flow uid, forwarding each call to
 * JobFlowMaskAPI. Lookup and deletion accept several uids at once as a Set, so repeated values
 * collapse to one. Editing takes a single JobFlowMaskDTO and goes through
 * insertOrUpdateJobFlowMask. Edit and delete also pass the User argument to the API and are
 * audited as HIGH-level actions.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowMaskAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobFlowMaskDTO;

import java.sql.SQLException;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobFlowMask")
@RestController
@RequestMapping(path = "/job-flow-mask-resource",
		produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobFlowMaskResource {

	// Sole dependency of the controller; every handler delegates to it.
	@Autowired
	private JobFlowMaskAPI jobFlowMaskAPI;

	// The empty argument list leaves the disallowed-field list empty, so binding excludes no
	// fields.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	// Accepts GET or POST; jobflowuid values bind into a Set, so
	// ?jobflowuid=a&jobflowuid=a&jobflowuid=b reaches the API as {a, b}.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-flow-masks-by-jobflowuids")
	public ResponseEntity<?> visitFlowMasksByJobFlowUids(@RequestParam(name = "jobflowuid") Set<String> jobFlowUids) throws SQLException {

		return ResponseEntity.ok(this.jobFlowMaskAPI.getJobFlowMasksByJobFlowUids(jobFlowUids));
	}

	// The audit expressions read getJobflowuid() from the body DTO; the API's string result is
	// HTML-encoded before it is returned.
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1.getJobflowuid()}",
			parameterDescription = "#{getJobFlowDesc('${p1.getJobflowuid()}')}")
	@PostMapping(path = "/edit-flow-mask",
					consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editFlowMask(@RequestBody JobFlowMaskDTO jobFlowMaskDto, User user) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(this.jobFlowMaskAPI.insertOrUpdateJobFlowMask(jobFlowMaskDto, user)));
	}

	// Deletion takes its uids from a query parameter set rather than a path variable, and its
	// result is returned without HTML encoding, unlike the edit response.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}")
	@DeleteMapping(path = "/remove-flow-masks-by-jobflowuids")
	public ResponseEntity<?> deleteFlowMasksByJobFlowUids(@RequestParam(name = "jobflowuid") Set<String> jobFlowUids, User user) throws SQLException {

		return ResponseEntity.ok(this.jobFlowMaskAPI.deleteJobFlowMasksByJobFlowUids(jobFlowUids, user));
	}
}
