/*
 * Spring REST controller for reading job versions and purging job versions marked as deleted, all
 * through the injected JobVersionAPI. The two read endpoints return the API result as a 200
 * response body. The two purge endpoints run the cleanup, turn any failure into a
 * JCSRuntimeException and return an empty 200 on success. Every endpoint needs ROLE_USER, and the
 * purge endpoints also carry HIGH-level audit annotations under the "JobVersion" target type.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobVersionAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType (targetType = "JobVersion")
@RestController
@RequestMapping(path = "/jobversion-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobVersionResource {
	
	// Spring injects this field into the singleton controller, so every request shares the same
	// API instance.
	@Autowired
	private JobVersionAPI jobVersionAPI;
	
	// The uid comes from the last path segment and is passed on unchanged.
	@GetMapping(path = "/visit-jobversion/{jobVersionUid}")
	public ResponseEntity<?> visitJobVersion(@PathVariable String jobVersionUid) throws SQLException {
		return ok(jobVersionAPI.getJobVersion(jobVersionUid));
	}
	
	// Takes no parameters and returns whatever the API reports for deleted job versions.
	@GetMapping(path="/visit-jobversion-was-delete")
	public ResponseEntity<?> visitJobVersionWasDelete() throws SQLException {
		return ok(jobVersionAPI.getJobVersionWasDelete());
	}
	
	// Purges every job version the API treats as deleted in one call, with no way to select which
	// ones; use the by-uids endpoint for a narrower purge.
	@Auditing (action = Action.Clean, level = Level.HIGH, parameterDescription = "Clean up Job version was delete")
	@DeleteMapping(path="/clean-jobversion")
	public ResponseEntity<?> clean() throws SQLException {
		try {
			jobVersionAPI.cleanupJobVersionWasDelete();
		} catch (Exception e) {
			// Only the message text reaches the new exception, because the original is not passed
			// as a cause, so its type and stack trace are not carried forward; this also catches
			// SQLException.
			throw new JCSRuntimeException(e.getMessage());
		}
		// The body is empty, so a client can only use the status to tell whether the purge
		// succeeded.
		return ok().build();
	}
	
	@Auditing (action = Action.Delete, level = Level.HIGH, parameterDescription = "${p1}")
	@DeleteMapping(path = "/clean-jobversion-by-uids")
	public ResponseEntity<?> cleanByList(@RequestParam(name = "jobuid") List<String> jobUids) throws SQLException {
		try {
			// The bound list is copied into a new ArrayList, so the API gets a list of its own
			// that it can change freely.
			jobVersionAPI.cleanupJobVersionWasDeleteByList(new ArrayList<>(jobUids));
		} catch (Exception e) {
			throw new JCSRuntimeException(e.getMessage());
		}
		return ok().build();
	}

}
