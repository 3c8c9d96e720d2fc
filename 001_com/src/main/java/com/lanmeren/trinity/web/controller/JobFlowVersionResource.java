/*
 * Handles job flow versions under /job-flow-version-resource for ROLE_USER callers, in JSON or
 * XML. Two reads return one version by UID or the list from getJobFlowVersionWasDelete. Two DELETE
 * handlers run the API's cleanup, either for everything or only for the flow UIDs given. The
 * cleanup handlers catch any exception from JobFlowVersionAPI, rethrow it as JCSRuntimeException
 * carrying only its message, and on success return an empty 200 body.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowVersionAPI;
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
@AuditingType(targetType = "FlowVersion")
@RestController
@RequestMapping(path = "/job-flow-version-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })

public class JobFlowVersionResource {
	@Autowired
	private JobFlowVersionAPI jobFlowVersionAPI;

	@GetMapping(path = "/visit-jobflowversion/{jobFlowVersionUid}")
	public ResponseEntity<?> visitJobVersion(@PathVariable String jobFlowVersionUid) throws SQLException {
		return ResponseEntity.ok(jobFlowVersionAPI.getJobFlowVersion(jobFlowVersionUid));
	}

	@GetMapping(path = "/visit-jobflowversion-was-delete")
	public ResponseEntity<?> visitJobFlowVersionWasDelete() throws SQLException {
		return ResponseEntity.ok(jobFlowVersionAPI.getJobFlowVersionWasDelete());
	}

	// No parameterUid is given, so the audit entry has only the fixed description and no target
	// UID.
	@Auditing(action = Action.Clean, level = Level.HIGH, parameterDescription = "Clean up Flow version was delete")
	@DeleteMapping(path = "/clean-flowversion")
	public ResponseEntity<?> clean() throws SQLException {
		try {
			jobFlowVersionAPI.cleanupFlowVersionWasDelete();
		} catch (Exception e) {
			// Only the message is carried over; the original exception is not attached as a cause,
			// so its type and stack trace do not reach the handler of JCSRuntimeException.
			throw new JCSRuntimeException(e.getMessage());
		}
		return ResponseEntity.ok().build();
	}

	// The description is p1, the whole list of flow UIDs, so every UID cleaned is named in one
	// audit entry.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "${p1}")
	@DeleteMapping(path = "/clean-flowversion-by-uids")
	public ResponseEntity<?> cleanByList(@RequestParam(name = "flowuid") List<String> flowUids) throws SQLException {
		try {
			// The bound list is copied into a new ArrayList before it is handed over, so the API
			// gets a list of its own.
			jobFlowVersionAPI.cleanupFlowVersionWasDeleteByList(new ArrayList<String>(flowUids));
		} catch (Exception e) {
			throw new JCSRuntimeException(e.getMessage());
		}
		return ResponseEntity.ok().build();
	}
}
