/*
 * Exposes REST endpoints to read, create, edit and delete status records, each keyed by a job uid
 * plus a broker uid. Every handler passes its path variables or request body straight to the
 * injected StreamJobStatusAPI and wraps the result in a 200 response. Reads can select every
 * record, one record by the uid pair, or all records for one job or one broker. Writes and deletes
 * carry @Auditing templates that build an audit uid and a readable description from the arguments,
 * and any SQLException from the API propagates out of the handler.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobStatusAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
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

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobStatus")
@RestController
@RequestMapping(path = "/streamjobstatus-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamJobStatusResource {
	// Single backend for every endpoint here; the controller keeps no state of its own.
	@Autowired
	private StreamJobStatusAPI streamJobStatusAPI;
	
	// Called for each request's binder; an empty disallowed list blocks no fields, so the whole
	// status DTO can be bound from the request.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disAllowedFields = new String[]{};
		binder.setDisallowedFields(disAllowedFields);
	}
	

	@GetMapping(path = "/visit-all-streamjobstatus")
	public ResponseEntity<?> visitAllStreamJobStatus() throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.getAllJobStatus());
	}
	
	// Both path segments are required and are passed in order as job uid, then broker uid,
	// matching the pair used as the key in the write and delete audits.
	@GetMapping(path = "/visit-streamjobstatus-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> visitStreamJobStatusByUid(@PathVariable("jobuid") String jobuid,@PathVariable("brokeruid") String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.getJobStatus(jobuid,brokeruid));
	}
	
	@GetMapping(path = "/visit-streamjobstatus-by-streamjob/{jobuid}")
	public ResponseEntity<?> visitStreamJobStatusByStreamJob(@PathVariable String jobuid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.getJobStatusByJob(jobuid));
	}
	
	@GetMapping(path = "/visit-streamjobstatus-by-broker/{brokeruid}")
	public ResponseEntity<?> visitStreamJobStatusByBroker(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.getJobStatusByBroker(brokeruid));
	}
	
	
	// The templates refer to arguments by position, so p1 here is the request body and the audit
	// uid is its jobuid and brokeruid joined by '&'; the description looks up the job and broker
	// names and appends the submitted status.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}&${p1.brokeruid}", parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:#{getStreamBrokerName('${p1.brokeruid}')}[${p1.status}]")
	@PostMapping(path = "/insert-streamjobstatus")
	public ResponseEntity<?> insertStreamJobStatus(@RequestBody StreamJobStatusDTO jobStatusDTO) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.insertJobStatus(jobStatusDTO));
	}
	
	// Here p1 and p2 are the path uids and p3 is the body, so the audit uid identifies the record
	// being edited, while the status shown comes from the new DTO.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "#{getStreamJobName('${p1}')}:#{getStreamBrokerName('${p2}')}[${p3.status}]")
	@PostMapping(path = "/edit-streamjobstatus/{jobuid}/{brokeruid}")
	public ResponseEntity<?> editStreamJobStatus(@PathVariable("jobuid") String jobuid, @PathVariable("brokeruid") String brokeruid,
			@RequestBody StreamJobStatusDTO jobStatusDTO) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.editJobStatusByUid(jobuid,brokeruid,jobStatusDTO));
	}
	
	// The delete audits set quickEvaluate=true, which the add and edit audits leave unset; the
	// description is built from the two path uids only.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "Remove Status [#{getStreamJobName('${p1}')}:#{getStreamBrokerName('${p2}')}]", quickEvaluate=true)
	@GetMapping(path = "/remove-streamjobstatus-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> removeStreamJobStatusByUid(@PathVariable("jobuid") String jobuid,@PathVariable("brokeruid") String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.removeJobStatus(jobuid,brokeruid));
	}
	
	// Removes every status row for one job, so the audit uid is the job uid alone.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove Status [#{getStreamJobName('${p1}')}]", quickEvaluate=true)
	@GetMapping(path = "/remove-streamjobstatus-by-streamjob/{jobuid}")
	public ResponseEntity<?> removeStreamJobStatusByStreamJob(@PathVariable String jobuid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.removeJobStatusByJob(jobuid));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove Status [#{getStreamBrokerName('${p1}')}]", quickEvaluate=true)
	@GetMapping(path = "/remove-streamjobstatus-by-broker/{brokeruid}")
	public ResponseEntity<?> removeStreamJobStatusByBroker(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamJobStatusAPI.removeJobStatusByBroker(brokeruid));
	}
}
