/*
 * Exposes publish jobs over HTTP to callers holding ROLE_USER, answering in JSON or XML. Each
 * publish job is addressed by a stream job uid paired with a broker uid. Every handler passes its
 * path variables or request body unchanged to the injected StreamPublishJobAPI and wraps the
 * return value in a 200 response, and a thrown SQLException is not caught here. Reads carry no
 * audit annotation, while inserts, edits and removals are annotated with @Auditing templates that
 * refer to handler arguments by position (p1, p2, p3) and call name lookups to build the
 * description.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamPublishJobAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;
import java.util.List;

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
@AuditingType(targetType = "StreamPublishJob")
@RestController
@RequestMapping(path = "/streampublishjob-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
	MediaType.APPLICATION_XML_VALUE })
public class StreamPublishJobResource {
	
	// The only collaborator, and every handler delegates to it, so this controller holds no state
	// of its own.
	@Autowired
	private StreamPublishJobAPI streamPublishJobAPI;
	
	// Runs for each request to this controller before form and query data are bound to handler
	// arguments.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	    // Called with no names, it leaves no field disallowed for this binder; @RequestBody
	    // payloads are read by message converters and do not pass through this list.
	    binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit-all-publishjob")
	public ResponseEntity<?> visitPublishJob() throws SQLException{
	    return ResponseEntity.ok(streamPublishJobAPI.getAllPublishJobs());
	}
	
	// Both segments are needed to address one publish job, and their order in the path must match
	// the order of the getPublishJob arguments: job uid first, broker uid second.
	@GetMapping(path = "/visit-publishjob-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> visitPublishJobByUid(@PathVariable("jobuid") String jobuid,
			@PathVariable("brokeruid") String brokeruid) throws SQLException{
	    return ResponseEntity.ok(streamPublishJobAPI.getPublishJob(jobuid, brokeruid));
	}
	
	// Looks up by the job half of the key only, so it asks the API for the publish jobs of one
	// stream job.
	@GetMapping(path = "/visit-publishjob-by-streamjob/{jobuid}")
	public ResponseEntity<?> visitPublishJobByJob(@PathVariable("jobuid") String jobuid) throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.getPublishJobsByJob(jobuid));
	}
	
	// The counterpart to the lookup by job, keyed on the broker half instead.
	@GetMapping(path = "/visit-publishjob-by-broker/{brokeruid}")
	public ResponseEntity<?> getPublishJobByBroker(@PathVariable("brokeruid") String brokeruid) throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.getPublishJobsByBroker(brokeruid));
	}
	
	// Here p1 is the request body, so the audit uid joins its jobuid and brokeruid fields with
	// '&': a body with jobuid J1 and brokeruid B2 gives "J1&B2". The description combines the two
	// looked-up names and the body's status in brackets.
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1.jobuid}&${p1.brokeruid}",
			parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:"
					+ "#{getStreamBrokerName('${p1.brokeruid}')}[${p1.status}]"
			)
	@PostMapping(path = "/insert-publishjob")
	public ResponseEntity<?> insertPublishJob(@RequestBody PublishJobDTO publishJobDTO) throws SQLException{
	    return ResponseEntity.ok(streamPublishJobAPI.insertPublishJob(publishJobDTO));
	}
	
	// Unlike the insert, p1 and p2 here are the path variables and p3 is the body. The audited key
	// therefore comes from the path while the status in the description comes from the body.
	@Auditing(action = Action.Edit, level = Level.HIGH, 
			parameterUid = "${p1}&${p2}",
			parameterDescription = "#{getStreamJobName('${p1}')}:"
					+ "#{getStreamBrokerName('${p2}')}[${p3.status}]")
	@PostMapping(path = "/edit-publishjob/{jobuid}/{brokeruid}")
	public ResponseEntity<?> editPublishJobByUid(@PathVariable("jobuid") String jobuid,
			@PathVariable("brokeruid") String brokeruid, 
			@RequestBody PublishJobDTO publishJobDTO) throws SQLException{
	    return ResponseEntity.ok(streamPublishJobAPI.editPublishJobByUid(jobuid, brokeruid, publishJobDTO));
	}
	
	// Shares its Java name with the single edit and is told apart by path and parameter type. With
	// no parameterUid, each audit entry gets only the fixed text "Batch Edit".
	@Auditing(action = Action.Edit, level = Level.HIGH, 
			parameterDescription = "Batch Edit")
	@PostMapping(path = "/batch-edit-publishjobs")
	public ResponseEntity<?> editPublishJobByUid(@RequestBody List<PublishJobDTO> publishJobDTOs) throws SQLException{
	    return ResponseEntity.ok(streamPublishJobAPI.editPublishJobsByUids(publishJobDTOs));
	}
	
	// Takes the same list shape as the batch edit but routes it to batchEditStopExecutions, and it
	// is audited under the same fixed "Batch Edit" description.
	@Auditing(action = Action.Edit, level = Level.HIGH, 
			parameterDescription = "Batch Edit")
	@PostMapping(path = "/batch-edit-stopexecutions")
	public ResponseEntity<?> batchEditStopexecutions(@RequestBody List<PublishJobDTO> publishJobDTOs) throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.batchEditStopExecutions(publishJobDTOs));
	}
	
	// A removal mapped to GET. Its audit uid has the same "job&broker" form as the insert, but it
	// is built from the two path variables.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}&${p2}",
			parameterDescription = "Remove Status [#{getStreamJobName('${p1}')}:#{getStreamBrokerName('${p2}')}]",
			quickEvaluate = true)
	@GetMapping(path = "/remove-publishjob-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> removePublishJobByUid(@PathVariable("jobuid") String jobuid,
			@PathVariable("brokeruid") String brokeruid) throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.removePublishJob(jobuid, brokeruid));
	}
	
	// Audited with the job uid alone, since the broker is not part of this request.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Remove Status [#{getStreamJobName('${p1}')}]",
			quickEvaluate = true)
	@GetMapping(path = "/remove-publishjob-by-streamjob/{jobuid}")
	public ResponseEntity<?> removePublishJobByStreamJob(@PathVariable("jobuid") String jobuid)
			throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.removePublishJobByJob(jobuid));
	}
	
	// Mirrors the removal by stream job, keyed and described by the broker uid only.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "Remove Status [#{getStreamBrokerName('${p1}')}]",
			quickEvaluate = true)
	@GetMapping(path = "/remove-publishjob-by-broker/{brokeruid}")
	public ResponseEntity<?> removePublishJobByBroker(@PathVariable("brokeruid") String brokeruid) 
			throws SQLException{
		return ResponseEntity.ok(streamPublishJobAPI.removePublishJobByBroker(brokeruid));
	}

}
