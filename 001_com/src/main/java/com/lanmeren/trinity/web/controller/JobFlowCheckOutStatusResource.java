/*
 * Manages the check-out status of a job flow through three endpoints, each keyed by the flow uid
 * in the path: create, read and remove. Create and remove also pass the User argument to
 * JobFlowCheckOutStatusAPI. Create additionally sends a required comment and the address that
 * RequestUtil.getIP takes from the servlet request. Only the remove result is HTML-encoded.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowCheckOutStatusAPI;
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

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobFlowCheckOutStatus")
@RestController
@RequestMapping(path = "/jobflowcheckoutstatus-resource",
		produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobFlowCheckOutStatusResource {

	// Single service dependency behind every handler; the controller holds no state of its own.
	@Autowired
	private JobFlowCheckOutStatusAPI jobFlowCheckOutStatusAPI;

	// Called with no field names, so the binder's disallowed-field list is set empty and no
	// request field is excluded from data binding.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}	

	// Audited as a HIGH-level Delete by flow uid; the API's string result is HTML-encoded before
	// it is returned, unlike the create and visit results.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getJobFlowDesc('${p1}')}")
	@DeleteMapping(path = "/remove-status/{jobFlowUid}")
	public ResponseEntity<?> removeStatus(@PathVariable String jobFlowUid, User user) throws SQLException {

		return ResponseEntity.ok(Encode.forHtml(jobFlowCheckOutStatusAPI.removeCheckOutStatus(jobFlowUid, user)));
	}

	// comment is a required request parameter; the method declares throws Exception, so any
	// exception from RequestUtil.getIP or createCheckOutStatus propagates to Spring unchanged.
	@Auditing(action = Action.Add, level = Level.HIGH,
				parameterUid = "${p1}",
				parameterDescription = "#{getJobFlowDesc('${p1}')}")
	@PostMapping(path = "/create-status/{jobFlowUid}")
	public ResponseEntity<?> createStatus(@PathVariable String jobFlowUid, @RequestParam String comment, User user, HttpServletRequest request) throws Exception {

		return ResponseEntity.ok(jobFlowCheckOutStatusAPI.createCheckOutStatus(jobFlowUid, comment, user, RequestUtil.getIP(request)));
	}

	// Read-only and unaudited; returns the API's status object for the flow uid, serialised as
	// JSON or XML.
	@GetMapping(path = "/visit-status/{jobFlowUid}")
	public ResponseEntity<?> visitStatus(@PathVariable String jobFlowUid) throws SQLException {

		return ResponseEntity.ok(jobFlowCheckOutStatusAPI.getCheckOutStatus(jobFlowUid));
	}
}
