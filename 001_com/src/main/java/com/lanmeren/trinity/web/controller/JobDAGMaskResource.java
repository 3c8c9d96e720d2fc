/*
 * Reads, writes and deletes job DAG masks under /job-dag-mask-resource through one injected
 * JobDAGMaskAPI. The read and delete handlers take a set of DAG uids from repeated jobdaguid
 * request parameters. The edit handler takes a JobDAGMaskDTO body plus the user, is audited by the
 * DTO's uid, and HTML-encodes the result.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGMaskAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobDAGMaskDTO;

import java.sql.SQLException;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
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
@AuditingType(targetType = "JobDAGMask")
@RestController
@RequestMapping(path = "/job-dag-mask-resource", produces = { "application/json", "application/xml" })
public class JobDAGMaskResource {

	// Injected once and shared by every request; the controller keeps no other state.
	@Autowired
	private JobDAGMaskAPI jobDAGMaskAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// With no names passed, the disallowed-field list for this controller's binders is empty.
		binder.setDisallowedFields();
	}

	// Mapped to both GET and POST, so the uids may arrive in the query string or, on a POST, as
	// form fields.
	@RequestMapping(
			method = { RequestMethod.GET, RequestMethod.POST },
			path = "/visit-jobdag-masks-by-jobdaguids")
	public ResponseEntity<?> visitJobDAGMasksByJobDAGUids(@RequestParam(name = "jobdaguid") Set<String> jobDAGUids)
			throws SQLException {
		// Repeated or comma-separated jobdaguid values are bound into the Set, so
		// ?jobdaguid=a&jobdaguid=b&jobdaguid=a arrives as {a, b}. The parameter is required, so a
		// request with none fails before this call.
		return ResponseEntity.ok(jobDAGMaskAPI.getJobDAGMasksByJobDAGUids(jobDAGUids));
	}

	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "#{getJobDAGDesc('${p1.getJobdaguid()}')}"
			)
	@PostMapping(
			path = "/edit-jobdag-mask",
			consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editJobDAGMask(@RequestBody JobDAGMaskDTO jobDAGMaskDto, User user) throws SQLException {
		// A single call, insertOrUpdateJobDAGMask, handles this edit with the user passed along,
		// and its result is HTML-encoded.
		return ResponseEntity.ok(Encode.forHtml(jobDAGMaskAPI.insertOrUpdateJobDAGMask(jobDAGMaskDto, user)));
	}

	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}"
			)
	@DeleteMapping(path = "/remove-jobdag-masks-by-jobdaguids")
	public ResponseEntity<?> deleteJobDAGMasksByJobDAGUids(@RequestParam(name = "jobdaguid") Set<String> jobDAGUids,
			User user) throws SQLException {
		// The audit uid is the whole set rather than one element, and the delete result is
		// returned without encoding.
		return ResponseEntity.ok(jobDAGMaskAPI.deleteJobDAGMasksByJobDAGUids(jobDAGUids, user));
	}

}
