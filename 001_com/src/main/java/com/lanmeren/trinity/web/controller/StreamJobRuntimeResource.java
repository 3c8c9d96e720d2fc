/*
 * Serves HTTP reads and writes of stream-job runtime records by forwarding each request to
 * StreamJobRuntimeAPI and wrapping the result in a 200 response. Reads can be by one job uid in
 * the path, by a posted set of uids, or over all records. Create, edit and remove are audited
 * under the StreamJobRuntime target type.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobRuntimeAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobRuntimeDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.Set;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "StreamJobRuntime")
@RestController
@RequestMapping(path = "/streamjob-runtime-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class StreamJobRuntimeResource {

	// This is the only collaborator; each handler makes exactly one call on it.
	@Autowired
	private StreamJobRuntimeAPI runtimeAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit/{jobuid}")
	public ResponseEntity<?> visit(@PathVariable String jobuid) {
		return ResponseEntity.ok(runtimeAPI.get(jobuid));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(runtimeAPI.getAll());
	}
	
	// The uids arrive as a JSON array body bound to a Set, so repeats are dropped before getByUids
	// runs.
	@PostMapping(path = "/visit-by-uids")
	public ResponseEntity<?> visitByUids(@RequestBody Set<String> jouids) {
		return ResponseEntity.ok(runtimeAPI.getByUids(jouids));
	}
	
	// Add, edit and remove look the job's name up through getStreamJobName.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}", parameterDescription = "Add #{getStreamJobName('${p1.jobuid}')} runtime")
	@PostMapping(path = "/create")
	public ResponseEntity<?> create(@RequestBody StreamJobRuntimeDTO dto) {
		// The whole posted DTO is passed to create, and the audit uid is taken from its jobuid
		// field.
		return ResponseEntity.ok(runtimeAPI.create(dto));
	}
	
	// Edit has no path variable: the record changed is the one named by the DTO's jobuid, which is
	// also the audit uid.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.jobuid}", parameterDescription = "Edit #{getStreamJobName('${q1.jobuid}')} runtime", quickEvaluate = true)
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody StreamJobRuntimeDTO dto) {
		return ResponseEntity.ok(runtimeAPI.edit(dto));
	}
	
	// jobuid is a required request parameter, sent in the query or form body, so a request without
	// it gets 400 and never reaches runtimeAPI.remove.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove #{getStreamJobName('${q1}')} runtime", quickEvaluate = true)
	@PostMapping(path = "/remove")
	public ResponseEntity<?> remove(@RequestParam String jobuid) {
		return ResponseEntity.ok(runtimeAPI.remove(jobuid));
	}
}
