/*
 * Lets callers read one job DAG version, list the versions marked as deleted, and purge them, all
 * through the injected JobDAGVersionAPI. Two purge handlers exist: one clears every deleted
 * version and one takes a list of DAG uids. Both turn any exception from the API into a
 * JCSRuntimeException that carries the original message, and both answer with an empty 200 on
 * success.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGVersionAPI;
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

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobDAGVersion")
@RestController
@RequestMapping(path = "/job-dag-version-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGVersionResource {

	@Autowired
	private JobDAGVersionAPI jobDAGVersionAPI;

	@GetMapping(path = "/visit-jobdagversion/{jobDAGVersionUid}")
	public ResponseEntity<?> visitJobDAGVersion(@PathVariable String jobDAGVersionUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGVersionAPI.getJobDAGVerion(jobDAGVersionUid));
	}

	@GetMapping(path = "/visit-jobdagversion-was-delete")
	public ResponseEntity<?> visitJobDAGVersionWasDelete() throws SQLException {
		return ResponseEntity.ok(this.jobDAGVersionAPI.getJobDAGVersionWasDelete());
	}

	// No parameterUid is set, so the description is the only value given and it is fixed text.
	@Auditing(
			action = Action.Clean,
			level = Level.HIGH,
			parameterDescription = "Clean up Flow version was delete"
	)
	@DeleteMapping(path = "/clean-jobdagversion")
	public ResponseEntity<?> clean() throws SQLException {
		try {
			this.jobDAGVersionAPI.cleanupJobDAGVersionWasDelete();
		} catch (Exception e) {
			// Only the message is copied, so the thrown runtime exception does not hold the
			// original exception as its cause.
			throw new JCSRuntimeException(e.getMessage());
		}

		return ResponseEntity.ok().build();
	}

	// ${p1} is the whole uid list.
	@Auditing(
			action = Action.Delete,
			level = Level.HIGH,
			parameterDescription = "${p1}"
	)
	@DeleteMapping(path = "/clean-jobdagversion-by-uids")
	public ResponseEntity<?> cleanByList(@RequestParam(name = "jobdaguid") List<String> jobdaguids) throws SQLException {
		try {
			// The bound list is copied into a new ArrayList before the call. Being a List, it
			// keeps repeated jobdaguid values, unlike the Set-based endpoints.
			this.jobDAGVersionAPI.cleanupJobDAGVersionWasDeleteByList(new ArrayList<>(jobdaguids));
		} catch (Exception e) {
			throw new JCSRuntimeException(e.getMessage());
		}

		// Success returns 200 with no body.
		return ResponseEntity.ok().build();
	}
}
