/*
 * Deprecated REST controller for FTP job steps under /ftp-step-resource, requiring ROLE_USER.
 * Create, edit and remove are audited at HIGH level as JobStep targets, with descriptions from
 * getJobStepDesc, and the three GET readers are not audited. Every handler calls one FTPJobStepAPI
 * field and wraps its result in a 200 response. All handlers declare throws Exception, so any
 * checked failure from the API propagates.
 */
package com.lanmeren.trinity.web.controller.jobstep;

import com.lanmeren.trinity.lib.api.jobstep.FTPJobStepAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.jobstep.FTPJobStepDTO;

import org.owasp.encoder.Encode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@Secured("ROLE_USER")
@AuditingType(targetType = "JobStep")
@RestController
@RequestMapping(path = "/ftp-step-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class FTPJobStepResource {

	// Created with new instead of injected, so one instance serves every request to this
	// controller.
	private FTPJobStepAPI stepAPI = new FTPJobStepAPI();
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// The disallowed list is empty, so binding excludes no fields.
		binder.setDisallowedFields();
	}
	
	// The audit uid and the description lookup both use the stepuid property of the request body.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.stepuid}", parameterDescription = "#{getJobStepDesc('${p1.stepuid}')}")
	@PostMapping(path = "/create-ftp-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createFTPStep(@RequestBody FTPJobStepDTO stepDto) throws Exception {
		return ResponseEntity.ok(stepAPI.createFTPStep(stepDto));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobStepDesc('${p1}')}")
	@PostMapping(path = "/edit-ftp-step/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editFTPStep(@PathVariable String stepUid, @RequestBody FTPJobStepDTO stepDto) throws Exception {
		// Edit returns a string that is HTML-escaped here, while create and remove results are
		// returned as is.
		return ResponseEntity.ok(Encode.forHtml(stepAPI.editFTPStep(stepUid, stepDto)));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobStepDesc('${p2}')}")
	@GetMapping(path = "/remove-ftp-step/{jobUid}/{stepUid}")
	public ResponseEntity<?> removeFTPStep(@PathVariable("jobUid") String jobUid, @PathVariable("stepUid") String stepUid) throws Exception {
		return ResponseEntity.ok(stepAPI.removeFTPStep(jobUid, stepUid));
	}
	
	@GetMapping(path = "/visit-ftp-step-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitFTPStepByStepUid(@PathVariable String stepUid) throws Exception {
		return ResponseEntity.ok(stepAPI.getFTPStepByStepUid(stepUid));
	}
	
	// The path takes job uid before step name, the opposite of the DM controller's by-name lookup.
	@GetMapping(path = "/visit-ftp-step-by-stepname/{jobUid}/{stepName}")
	public ResponseEntity<?> visitFTPStepByStepName(@PathVariable("jobUid") String jobUid, @PathVariable("stepName") String stepName) throws Exception {
		return ResponseEntity.ok(stepAPI.getFTPStepByStepName(jobUid, stepName));
	}
	
	@GetMapping(path = "/visit-ftp-steps-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitFTPStepsByJobUid(@PathVariable String jobUid) throws Exception {
		return ResponseEntity.ok(stepAPI.getFTPStepsByJobUid(jobUid));
	}

}
