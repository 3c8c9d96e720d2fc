/*
 * Maps HTTP requests about streams between jobs onto the injected JobStreamAPI. Two POST endpoints
 * create or edit a stream from a JSON or XML body, and two GET endpoints remove streams. The rest
 * read streams or upstream jobs by one job uid, by a list of uids, or by a pair of uids. Each
 * handler makes a single delegation and returns the result as a 200 body. The write and delete
 * handlers carry HIGH-level Auditing annotations under the JobStream target type, and every
 * endpoint requires ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobStreamAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobStreamDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobStream")
@RestController
@RequestMapping(path = "/jobstream-resource", produces = { "application/json", "application/xml" })
public class JobStreamResource {
	
	// All handlers share this one collaborator, and the controller keeps no other state.
	@Autowired
	private JobStreamAPI steamAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No field names are given, so no request parameter is excluded from binding.
		binder.setDisallowedFields();
	}

	@Auditing(action=Action.Add , level=Level.HIGH,parameterUid="${p1.jobuid}", parameterDescription="${p1}")
	@PostMapping(path = "/create-jobstream", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createJobStream(@RequestBody JobStreamDTO streamDto) throws SQLException {
		// The API's result is a string that is HTML-escaped with the OWASP encoder before it is
		// returned, so characters such as < and & arrive as entities inside the JSON or XML body.
		return ResponseEntity.ok(Encode.forHtml(steamAPI.createJobStream(streamDto)));
	}

	@Auditing(action=Action.Edit , level=Level.HIGH,parameterUid="${p1.jobuid}", parameterDescription="${p1}")
	@PostMapping(path = "/edit-jobstream", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editJobStreamByUids(@RequestBody JobStreamDTO streamDto) throws SQLException {
		// Escaping works the same way as on creation, and the request body is handed to the API as
		// received.
		return ResponseEntity.ok(Encode.forHtml(steamAPI.editJobStreamByUids(streamDto)));
	}

	@Auditing(action=Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription="Delete all streams [#{getJobExecutionDesc('${p1}')}]")
	@GetMapping(path = "/remove-jobstreams/{jobUid}")
	public ResponseEntity<?> removeJobStreamsByJobUid(@PathVariable String jobUid) throws SQLException {
		// This is mapped to GET, so a plain GET on this path removes all of the job's streams. The
		// jobUid binding takes its name from the Java parameter name, because the annotation gives
		// none.
		return ResponseEntity.ok(steamAPI.removeJobStreamsByJobUid(jobUid));
	}

	@Auditing(action=Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription="[#{getJobExecutionDesc('${p1}')}] Stream to [#{getJobExecutionDesc('${p2}')}]")
	@GetMapping(path = "/remove-jobstream/{jobUid}/{streamJobUid}")
	public ResponseEntity<?> removeJobStreamByJobUid(@PathVariable("jobUid") String jobUid,
			@PathVariable("streamJobUid") String streamJobUid) throws SQLException {
		// Both uids are handed on in path order, job uid first. Unlike the create and edit
		// handlers, this result is returned without HTML escaping.
		return ResponseEntity.ok(steamAPI.removeJobStreamByUids(jobUid, streamJobUid));
	}

	@GetMapping(path = "/visit-jobstreams-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobStreamsByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(steamAPI.getJobStreamsByJobUid(jobUid));
	}

	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-jobstreams-by-jobuids")
	public ResponseEntity<?> visitJobStreamsByJobUids(@RequestParam(name = "jobuid") List<String> jobUids) throws SQLException {
		// The list is built from repeated jobuid parameters or from one comma-separated value; for
		// example, ?jobuid=a&jobuid=b gives [a, b]. With POST the values may come in a
		// form-encoded body instead of the query string. The parameter is required, so leaving it
		// out fails binding before the API is called.
		return ResponseEntity.ok(steamAPI.getJobStreamsByJobUids(jobUids));
	}

	@GetMapping(path = "/visit-upstreamjobs-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitUpStreamJobsByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(steamAPI.getUpStreamJobsByJobUid(jobUid));
	}

	@GetMapping(path = "/visit-jobstream-by-uids/{jobUid}/{streamJobUid}")
	public ResponseEntity<?> visitJobStreamByUids(@PathVariable("jobUid") String jobUid, @PathVariable("streamJobUid") String streamJobUid) throws SQLException {
		return ResponseEntity.ok(steamAPI.getJobStreamByUids(jobUid, streamJobUid));
	}

	@GetMapping(path = "/visit-upstreamjob-by-uids/{jobUid}/{streamJobUid}")
	public ResponseEntity<?> visitUpStreamJobByUids(@PathVariable("jobUid") String jobUid, @PathVariable("streamJobUid") String streamJobUid) throws SQLException {
		return ResponseEntity.ok(steamAPI.getUpStreamJobByUids(jobUid, streamJobUid));
	}

}
