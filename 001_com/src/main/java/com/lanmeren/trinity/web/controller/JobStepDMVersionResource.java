/*
 * Read-only HTTP endpoint that returns one DM step version by its uid. It forwards to the injected
 * JobStepDMVersionAPI and sends the result as a 200 body in JSON or XML. The class is tagged with
 * @AuditingType, yet its only handler carries no @Auditing annotation.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobStepDMVersionAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobStepDMVersion")
@RestController
@RequestMapping(path="/job-step-dm-version-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobStepDMVersionResource {
	
	// Package-private, so code in the same package can reach this field as well as Spring's
	// injection.
	@Autowired
	JobStepDMVersionAPI jobStepDMVersionAPI;
	
	// Same empty disallowed list as the DM step controller, so no field name is blocked from
	// binding.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields( new String[]{} );
	}
	
	// For example, GET .../visit-job-step-dm-version-by-uid/v42 passes "v42" to the API unchanged.
	@GetMapping(path = "/visit-job-step-dm-version-by-uid/{stepversionuid}")
	public ResponseEntity<?> visitJobStepDMVersionByUid(@PathVariable("stepversionuid") String stepversionuid) throws SQLException {
		return ok(jobStepDMVersionAPI.getStepDMVersionByUid(stepversionuid));
	}
}
