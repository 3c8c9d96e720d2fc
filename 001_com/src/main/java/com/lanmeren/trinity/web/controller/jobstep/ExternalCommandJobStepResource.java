/*
 * Deprecated REST controller for external-command job steps under /externalcmd-step-resource,
 * requiring ROLE_USER. Create, edit and remove are audited at HIGH level as JobStep targets, and
 * the three GET readers are not. Every handler forwards to a single ExternalCommandJobStepAPI
 * field and returns its result in a 200 response. Edit results are HTML-encoded before return, and
 * SQLException passes out uncaught.
 */
package com.lanmeren.trinity.web.controller.jobstep;

import com.lanmeren.trinity.lib.api.jobstep.ExternalCommandJobStepAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.jobstep.ExternalCommandJobStepDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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

@Deprecated
@Secured("ROLE_USER")
@AuditingType(targetType = "JobStep")
@RestController
@RequestMapping(path = "/externalcmd-step-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class ExternalCommandJobStepResource {

	// Built with new, so the API object lives outside Spring and is shared by every request to
	// this controller.
	private ExternalCommandJobStepAPI stepAPI = new ExternalCommandJobStepAPI();

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No field names are given, so nothing is excluded from data binding.
		binder.setDisallowedFields();
	}
	
	// Unlike the DM create audit, the description is computed by getJobStepDesc from the stepuid
	// in the body rather than taken from the body itself.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.stepuid}", parameterDescription = "#{getJobStepDesc('${p1.stepuid}')}")
	@PostMapping(path = "/create-externalcmd-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createExternalCommandStep(@RequestBody ExternalCommandJobStepDTO stepDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.createExternalCommandStep(stepDto));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobStepDesc('${p1}')}")
	@PostMapping(path = "/edit-externalcmd-step/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editExternalCommandStep(@PathVariable String stepUid, @RequestBody ExternalCommandJobStepDTO stepDto) throws SQLException {
		// The string result is HTML-escaped, so markup characters reach the client as entities.
		return ResponseEntity.ok(Encode.forHtml(stepAPI.editExternalCommandStep(stepUid, stepDto)));
	}
	
	// This differs from the FTP and DM delete audits: it sets quickEvaluate and passes ${q2}
	// rather than ${p2} to getJobStepDesc, while the uid still uses ${p2}.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobStepDesc('${q2}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-externalcmd-step/{jobUid}/{stepUid}")
	public ResponseEntity<?> removeExternalCommandStep(@PathVariable("jobUid") String jobUid, @PathVariable("stepUid") String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.removeExternalCommandStep(jobUid, stepUid));
	}

	@GetMapping(path = "/visit-externalcmd-step-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitExternalCommandStepByStepUid(@PathVariable String stepUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getExternalCommandStepByStepUid(stepUid));
	}
	
	// The path order is job uid then step name, and the API receives them in that same order.
	@GetMapping(path = "/visit-externalcmd-step-by-stepname/{jobUid}/{stepName}")
	public ResponseEntity<?> visitExternalCommandStepByStepName(@PathVariable("jobUid") String jobUid, @PathVariable("stepName") String stepName) throws SQLException {
		return ResponseEntity.ok(stepAPI.getExternalCommandStepByStepName(jobUid, stepName));
	}

	@GetMapping(path = "/visit-externalcmd-steps-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitExternalCommandStepsByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(stepAPI.getExternalCommandStepsByJobUid(jobUid));
	}

}
