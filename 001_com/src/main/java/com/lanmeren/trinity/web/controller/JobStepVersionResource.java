/*
 * Serves read-only HTTP lookups of job step versions. Each endpoint passes its path variable
 * straight to the injected JobStepVersionAPI and wraps the result in a 200 response, serialized as
 * JSON or XML according to the request's Accept header. The class-level Secured annotation
 * requires ROLE_USER for every endpoint.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.jobstep.JobStepVersionAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobStepVersion")
@RestController
@RequestMapping(path = "/job-step-version-resource", produces = { "application/json", "application/xml" })
public class JobStepVersionResource {

	@Autowired
	JobStepVersionAPI jobStepVersionAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No field names are given, so the disallowed list is empty and no request parameter is
		// blocked from binding.
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit-job-step-version-by-uid/{stepversionuid}")
	public ResponseEntity<?> visitJobStepVersionByUid(
			@PathVariable("stepversionuid") String stepVersionuid) throws SQLException {
		// The path segment name differs in case from the Java parameter name, so the explicit
		// "stepversionuid" binding is what connects them.
		return ResponseEntity.ok(jobStepVersionAPI.getStepVersionByUid(stepVersionuid));
	}
	
	@GetMapping(path = "/visit-job-step-versions-by-job-version/{versionuid}")
	public ResponseEntity<?> visitJobStepVersionsByJobVersion(
			@PathVariable("versionuid") String versionuid) throws SQLException {
		return ResponseEntity.ok(jobStepVersionAPI.getStepVersionsByJobVersion(versionuid));
	}
		
}
