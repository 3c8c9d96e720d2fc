/*
 * Creates, removes and reads a job's check-out status under /jobcheckoutstatus-resource. Each
 * handler delegates to one injected JobCheckOutStatusAPI, keyed by the job uid in the path. Create
 * and remove are audited with that uid and with a description built from it. Create also passes a
 * comment, the user and the client address from RequestUtil.getIP. Only the remove result is
 * HTML-encoded.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobCheckOutStatusAPI;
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
@AuditingType(targetType = "JobCheckOutStatus")
@RestController
@RequestMapping(path = "/jobcheckoutstatus-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobCheckOutStatusResource {
	// Injected reference shared across requests; the controller holds no other state.
	@Autowired
	private JobCheckOutStatusAPI jobCheckOutStatusAPI;

	// With no names passed, no field is listed as disallowed for the binders of this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDesc('${p1}')}"
			)
	@DeleteMapping(path = "/remove-status/{jobUid}")
	public ResponseEntity<?> removeStatus(@PathVariable String jobUid, User user) throws SQLException {
		// The API's string result is HTML-encoded, so a double quote in it comes back as &#34;.
		return ResponseEntity.ok(Encode.forHtml(jobCheckOutStatusAPI.removeCheckOutStatus(jobUid, user)));
	}

	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobDesc('${p1}')}"
			)
	@PostMapping(path = "/create-status/{jobUid}")
	public ResponseEntity<?> createStatus(
			@PathVariable String jobUid,
			@RequestParam String comment,
			User user,
			HttpServletRequest request) throws Exception {
		// comment is a required query parameter, so a POST without it is rejected before the API
		// is called. The user and the client address are passed along with the uid.
		return ResponseEntity.ok(jobCheckOutStatusAPI.createCheckOutStatus(jobUid, comment, user,
				RequestUtil.getIP(request)));
	}

	@GetMapping(path = "/visit-status/{jobUid}")
	public ResponseEntity<?> visitStatus(@PathVariable String jobUid) throws SQLException {
		// Read-only and not audited; the status is returned as the API produced it, with no
		// encoding.
		return ResponseEntity.ok(jobCheckOutStatusAPI.getCheckOutStatus(jobUid));
	}
}
