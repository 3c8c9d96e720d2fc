/*
 * Works like the job check-out endpoints but for job DAGs, under /jobdagcheckoutstatus-resource.
 * Every handler is keyed by a DAG uid in the path and calls one injected JobDAGCheckOutStatusAPI.
 * Create and remove are audited with that uid and a description built from it by getJobDAGDesc.
 * Create also sends a comment, the user and the client address, while only the remove result is
 * HTML-encoded.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGCheckOutStatusAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobDAGCheckOutStatus")
@RestController
@RequestMapping(path = "/jobdagcheckoutstatus-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGCheckOutStatusResource {
	// One injected API instance serves every request; nothing else is stored on the controller.
	@Autowired
	private JobDAGCheckOutStatusAPI jobDAGCheckOutStatusAPI;

	// Called without field names, so no field is listed as disallowed for this controller's
	// binders.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${p1}')}"
			)
	@DeleteMapping(path = "/remove-status/{jobDAGUid}")
	public ResponseEntity<?> removeStatus(@PathVariable String jobDAGUid, User user) throws SQLException {
		// The user goes to the API together with the uid, and the string it returns is
		// HTML-encoded, so < becomes &lt;.
		return ResponseEntity.ok(Encode.forHtml(jobDAGCheckOutStatusAPI.removeCheckOutStatus(jobDAGUid, user)));
	}

	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDAGDesc('${p1}')}"
			)
	@PostMapping(path = "/create-status/{jobDAGUid}")
	public ResponseEntity<?> createStatus(
			@PathVariable String jobDAGUid,
			@RequestParam String comment,
			User user,
			HttpServletRequest request) throws Exception {
		// Throws Exception rather than SQLException, so any failure from the API or from
		// RequestUtil.getIP propagates out of the handler. A missing comment parameter fails
		// binding first.
		return ResponseEntity.ok(jobDAGCheckOutStatusAPI.createCheckOutStatus(jobDAGUid, comment, user,
				RequestUtil.getIP(request)));
	}

	@GetMapping(path = "/visit-status/{jobDAGUid}")
	public ResponseEntity<?> visitStatus(@PathVariable String jobDAGUid) throws SQLException {
		// No audit and no encoding; the current status for the DAG uid is returned directly.
		return ResponseEntity.ok(jobDAGCheckOutStatusAPI.getCheckOutStatus(jobDAGUid));
	}
}
