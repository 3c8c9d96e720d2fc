/*
 * Exposes receive-file log entries under /receive-file-log-resource. Three GETs look entries up by
 * task uid, job uid or both, and one audited DELETE removes an entry by uid. Each handler passes
 * its required query parameters to the injected ReceiveFileLogAPI and wraps the result in a 200
 * response. Only the delete HTML-escapes its string result.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ReceiveFileLogAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@AuditingType(targetType = "ReceiveFileLog")
@RequestMapping(path = "/receive-file-log-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class ReceiveFileLogResource {

	@Autowired
	private ReceiveFileLogAPI receiveFileLogAPI;

	@GetMapping(path = "/visit-file-log-by-taskuid")
	public ResponseEntity<?> visitReceiveFileLogByTaskUid(@RequestParam(name = "taskuid") final String taskUid) throws SQLException {
		return ResponseEntity.ok(receiveFileLogAPI.getReceiveFileLogByTaskUid(taskUid));
	}

	@GetMapping(path = "/visit-file-log-by-jobuid")
	public ResponseEntity<?> visitReceiveFileLogByJobUid(@RequestParam(name = "jobuid") final String jobUid) throws SQLException {
		return ResponseEntity.ok(receiveFileLogAPI.getReceiveFileLogByJobUid(jobUid));
	}

	@GetMapping(path = "/visit-file-log-by-task-and-job-uids")
	public ResponseEntity<?> visitReceiveFileLogByTaskUidAndJobUid(
			@RequestParam(name = "taskuid") final String taskUid,
			@RequestParam(name = "jobuid") final String jobUid) throws SQLException {
		// Both taskuid and jobuid are required, so supplying only one yields 400 rather than a
		// single-key search; the two handlers above serve those searches.
		return ResponseEntity.ok(receiveFileLogAPI.getReceiveFileLogByTaskUidAndJobUid(taskUid, jobUid));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, 
			parameterUid = "${p1}", 
			parameterDescription = "Delete ReceiveFileLog by uid")
	@DeleteMapping(path = "/remove-file-log-by-uid")
	public ResponseEntity<?> removeReceiveFileLogByUid(@RequestParam(name = "receivefileloguid") final String receiveFileLogUid) throws SQLException {
		// The audit entry gets a fixed description rather than one built from the log entry, so
		// only the uid identifies what was removed. The uid travels as a query parameter even on
		// this DELETE.
		return ResponseEntity.ok(Encode.forHtml(receiveFileLogAPI.deleteReceiveFileLogByUid(receiveFileLogUid)));
	}
}
