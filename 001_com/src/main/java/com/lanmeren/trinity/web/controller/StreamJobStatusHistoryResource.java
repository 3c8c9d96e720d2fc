/*
 * Exposes a stream-job status log over HTTP. Entries can be read by job and broker together, by
 * job alone, by broker alone or all at once, inserted from a posted DTO, and deleted by log id, by
 * job or by a time value. Each handler forwards its query parameters unchanged to
 * StreamJobStatusHistoryAPI and returns the result in a 200 response, letting SQLException
 * propagate. Writes are audited under the StreamJobStatusHistory target type, with names resolved
 * through lookups such as getStreamJobName and getStreamBrokerName.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobStatusHistoryAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobStatusHistoryDTO;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "StreamJobStatusHistory")
@RestController
@RequestMapping(path = "/streamjobstatushistory-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class StreamJobStatusHistoryResource {
	@Autowired
	private StreamJobStatusHistoryAPI streamJobStatusHistoryAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	// Both jobuid and brokeruid are required query parameters and are passed to the service as a
	// pair, so leaving out either one gets 400.
	@GetMapping(path = "/visit-streamjobstatushistory-by-uid")
	public ResponseEntity<?> visitStreamJobStatusHistoryByUid(@RequestParam(name = "jobuid") String jobuid,
															  @RequestParam(name = "brokeruid") String brokeruid) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.getJobStatusHistory(jobuid, brokeruid));
	}
	
	// Takes no filter and returns everything getAllJobStatusHistory yields.
	@GetMapping(path = "/visit-all-streamjobstatushistory")
	public ResponseEntity<?> visitAllStreamJobStatusHistory() throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.getAllJobStatusHistory());
	}
	
	// Filters by job only; compare with the lookup above, which also needs a broker.
	@GetMapping(path = "/visit-streamjobstatushistory-by-job")
	public ResponseEntity<?> visitStreamJobStatusHistoryByJob(@RequestParam(name = "jobuid") String jobuid) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.getJobStatusHistoryByJob(jobuid));
	}
	
	// Filters by broker only, with brokeruid as a required query parameter.
	@GetMapping(path = "/visit-streamjobstatushistory-by-broker")
	public ResponseEntity<?> visitStreamJobStatusHistoryByBroker(@RequestParam(name = "brokeruid") String brokeruid) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.getJobStatusHistoryByBroker(brokeruid));
	}
	
	// The audit uid joins the job and broker uids with '&', so J1 and B2 give J1&B2. The
	// description resolves both names and appends the posted status in brackets, for example
	// name:broker[status].
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}&${p1.brokeruid}", 
											   parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:#{getStreamBrokerName('${p1.brokeruid}')}[${p1.status}]")
	@PostMapping(path = "/insert-streamjobstatushistory")
	public ResponseEntity<?> insertStreamJobStatusHistory(@RequestBody StreamJobStatusHistoryDTO jobStatusHistoryDTO) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.insertJobStatusHistory(jobStatusHistoryDTO));
	}
	
	// logid binds to Integer, so a non-numeric value fails conversion with 400 before the service
	// runs; the deletion itself is done through a GET request.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove log ${p1}", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobstatushistory-by-logid")
	public ResponseEntity<?> removeStreamJobStatusHistoryByLogid(@RequestParam(name = "logid") Integer logid) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.removeJobStatusHistoryByLogid(logid));
	}
	
	// The audit uid is the job uid, and the description names the job through getStreamJobName.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove logs of [#{getStreamJobName('${p1}')}]", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobstatushistory-by-streamjob")
	public ResponseEntity<?> removeStreamJobStatusHistoryByStreamJob(@RequestParam(name = "jobuid") String jobuid) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.removeJobStatusHistoryByStreamJob(jobuid));
	}
	
	// logtime is passed on as raw text without being parsed here, so any check of its format
	// happens in removeJobStatusHistoryByTime; the same text becomes the audit uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove log before ${p1}", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobstatushistory-by-time")
	public ResponseEntity<?> removeStreamJobStatusHistoryByTime(@RequestParam(name = "logtime") String logtime) throws SQLException{
		return ResponseEntity.ok(streamJobStatusHistoryAPI.removeJobStatusHistoryByTime(logtime));
	}
	
}
