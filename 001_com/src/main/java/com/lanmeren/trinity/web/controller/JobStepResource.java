/*
 * Exposes general job steps over HTTP. The read endpoints fetch steps by step uid, by job uid, or
 * by sets of either. The write endpoints create, edit, remove, reorder, batch-activate, copy and
 * move steps. Every handler forwards to the injected JobStepAPI and wraps its result in a 200
 * response, HTML-encoding the text returned by the reorder and remove calls. All write endpoints
 * are audited; the move audit names the step through both ${q1} and ${p1}, with quickEvaluate set.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.jobstep.JobStepAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobStepDTOEx;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobStep")
@RestController
@RequestMapping(path="/job-step-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobStepResource {

	@Autowired
	private JobStepAPI jobStepAPI;

	// stepseq is a required Integer, so a missing or non-numeric value gets a 400 from Spring;
	// with ?stepseq=3, the API receives 3 and the audit text ends "Shift to 3".
	@Auditing(action=Action.ChangeSequence,level=Level.HIGH,parameterUid="${p1}", parameterDescription = "[#{getJobStepDesc('${p1}')}] Shift to ${p2}")
	@PatchMapping(path = "/change-step-sequence/{stepUid}")
	public ResponseEntity<?> changeStepSequence(@PathVariable String stepUid, @RequestParam(name = "stepseq") Integer stepSeq) throws SQLException {
		// The API's string result is HTML-encoded, so any markup characters in it reach the client
		// as entities.
		return ok(Encode.forHtml(jobStepAPI.chageStepSequence(stepUid, stepSeq)));
	}

	// This audit sets only the action and level, with no uid or description template.
	@Auditing(action=Action.ChangeActivate,level=Level.HIGH)
	@PostMapping(path = "/batch-update-step-activate")
	public ResponseEntity<?> batchUpdateStepActivate(@RequestBody List<Map<String, Object>> rows) throws SQLException {
		// The rows pass through as raw maps with no DTO, so nothing in this controller checks
		// their keys or value types.
		return ok(jobStepAPI.batchUpdateActivate(rows));
	}
	
	@Auditing(action=Action.Delete,level=Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getJobStepDesc('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove-step/{stepUid}")
	public ResponseEntity<?> removeStep(@PathVariable String stepUid) throws SQLException {
		// Same HTML encoding as the reorder endpoint, applied to the removal result text.
		return ok(Encode.forHtml(jobStepAPI.removeJobStep(stepUid)));
	}
	
	// Edit takes the uid from the path and the new values from the body as separate arguments, and
	// the audit keys on the path uid.
	@Auditing(action=Action.Edit,level=Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getJobStepDesc('${p1}')}")
	@PutMapping(path = "/edit-step/{stepUid}", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editStep(@PathVariable String stepUid, @RequestBody JobStepDTOEx stepDto) throws SQLException {
		return ok(jobStepAPI.editJobStep(stepUid, stepDto));
	}
	
	@Auditing(action=Action.Add,level=Level.HIGH, parameterUid="${p1.getStepuid()}", parameterDescription = "#{getJobStepDesc('${p1.getStepuid()}')}")
	@PostMapping(path = "/create-step", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createStep(@RequestBody JobStepDTOEx stepDto) throws SQLException {
		return ok(jobStepAPI.createJobStep(stepDto));
	}

	@GetMapping(path = "/visit-step-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitStepsByStepUid(@PathVariable String stepUid) throws SQLException {
		return ok(jobStepAPI.getJobStepByStepUid(stepUid));
	}
	
	// ?stepuid=s1&stepuid=s2 and ?stepuid=s1,s2 both yield the set {s1, s2}.
	@GetMapping(path = "/visit-fullstepname-by-stepuid")
	public ResponseEntity<?> visitFullStepNameByStepUids(@RequestParam(name = "stepuid") Set<String> stepUids) throws SQLException {
		return ok(jobStepAPI.getFullStepNameByStepUids(stepUids));
	}
	
	// Accepts both GET and POST; because @RequestParam also reads form data, a POST may send
	// jobuid as form fields.
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/visit-steps-by-jobuids")
	public ResponseEntity<?> visitStepsByJobUids(@RequestParam(name = "jobuid") Set<String> jobUids) throws SQLException {
		return ok(jobStepAPI.getJobStepsByJobUids(jobUids));
	}
	
	@GetMapping(path = "/visit-steps-by-jobuid")
	public ResponseEntity<?> visitStepsByJobUid(@RequestParam(name = "jobuid") String jobUid) throws SQLException {
		return ok(jobStepAPI.getJobStepsByJobUid(jobUid));
	}
	
	// jobuid is optional and is null when absent, while the audit description passes ${p4}, the
	// fourth argument, to getJobDesc.
	@Auditing(action=Action.Duplicate,level=Level.HIGH, parameterUid="${p1}", parameterDescription = "[#{getJobStepDesc('${p1}')}] Copy to [#{getJobDesc('${p4}')}]")
	@PatchMapping(path = "/copy-step/{stepUid}")
	public ResponseEntity<?> copyStepByStepUid(@PathVariable String stepUid,
											   @RequestParam(name = "stepname") String stepName,
											   @RequestParam(name = "description") String description,
											   @RequestParam(name = "jobuid", required = false) String jobUid) throws SQLException {
		return ok(jobStepAPI.copyJobStep(stepUid, stepName, description, jobUid));
	}
	
	// Unlike copy, move requires jobuid; the description names the step once from ${q1} and once
	// from ${p1}.
	@Auditing(action=Action.Move,level=Level.HIGH, parameterUid="${p1}", parameterDescription = "[#{getJobStepDesc('${q1}')}] Move to [#{getJobStepDesc('${p1}')}]", quickEvaluate = true)
	@PatchMapping(path = "move-step/{stepUid}")
	public ResponseEntity<?> moveStepByStepUid(@PathVariable String stepUid,
											   @RequestParam(name = "stepname") String stepName,
											   @RequestParam(name = "description") String description,
											   @RequestParam(name = "jobuid") String jobUid) throws SQLException {
		return ok(jobStepAPI.moveJobStep(stepUid, stepName, description, jobUid));
	}
}
