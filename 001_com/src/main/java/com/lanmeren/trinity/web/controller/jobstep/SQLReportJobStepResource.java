/*
 * Exposes SQL report job steps over HTTP. Each handler passes its path variables or its JSON/XML
 * body to one SQLReportJobStepAPI and wraps the result in a 200 response. Create, edit and remove
 * carry @Auditing at HIGH level, while the two lookups do not. The create-with-uid and edit
 * handlers return text and HTML-encode it first; the others return the API result unchanged. Every
 * handler lets SQLException propagate to the caller.
 */
package com.lanmeren.trinity.web.controller.jobstep;

import com.lanmeren.trinity.lib.api.jobstep.SQLReportJobStepAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.jobstep.SQLReportJobStepDTO;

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
@RestController()
@RequestMapping(path = "/sqlreport-step-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class SQLReportJobStepResource {
	
	// Built with new rather than injected, so one instance belongs to the controller and is shared
	// by every request it serves.
	private SQLReportJobStepAPI stepAPI = new SQLReportJobStepAPI();
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
		
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.stepuid}", parameterDescription = "#{getJobStepDesc('${p1.stepuid}')}")
	@PostMapping(path="/create-sqlreport-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createSQLReportStep(@RequestBody SQLReportJobStepDTO stepDto) throws SQLException {
		return ResponseEntity.ok(stepAPI.createSQLReportStep(stepDto));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.stepuid}", parameterDescription = "#{getJobStepDesc('${p1.stepuid}')}")
	@PostMapping(path="/create-sqlreport-step-with-uid", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createSQLReportStepWithUid(@RequestBody SQLReportJobStepDTO stepDto) throws SQLException {
		// The uid comes from the body's stepuid field and is passed alongside the whole DTO. The
		// text result is HTML-encoded, so a character such as < comes back as &lt;.
		return ResponseEntity.ok(Encode.forHtml(stepAPI.createSQLReportStepWithUid(stepDto.stepuid, stepDto)));
	}
	
	@SuppressWarnings("rawtypes")
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobStepDesc('${p1}')}")
	@PostMapping(path="/edit-sqlreport-step/{stepUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editSQLReportStep(@PathVariable String stepUid, @RequestBody SQLReportJobStepDTO stepDto) throws SQLException {
		// The step to edit is named by the path and passed separately from the body.
		return ResponseEntity.ok(Encode.forHtml(stepAPI.editSQLReportStep(stepUid, stepDto)));
	}
	
	@SuppressWarnings("rawtypes")
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobStepDesc('${q2}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-sqlreport-step/{jobUid}/{stepUid}")
	public ResponseEntity<?> removeSQLReportStep(@PathVariable("jobUid") String jobUid, @PathVariable("stepUid") String stepUid) throws SQLException{
		// Removal is reachable by GET. The job uid and the step uid both come from the path and
		// are passed to the API in that order.
		return ResponseEntity.ok(stepAPI.removeSQLReportStep(jobUid, stepUid));
	}
		
	@GetMapping(path = "/visit-sqlreport-step-by-stepname-and-jobuid/{stepName}/{jobUid}")
	public ResponseEntity<?> visitSQLReportStepByStepNameAndJobUid(@PathVariable("stepName") String stepName, @PathVariable("jobUid") String jobUid) throws SQLException{
		// The path order is step name, then job uid, and the call keeps that same order.
		return ResponseEntity.ok(stepAPI.getSQLReportStepByStepNameAndJobUid(stepName, jobUid));
	}
	
	@GetMapping(path = "/visit-sqlreport-step-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitSQLReportStepByJobUid(@PathVariable String jobUid) throws SQLException{
		// Looks up by job uid alone and sends the API result as it is, without HTML encoding.
		return ResponseEntity.ok(stepAPI.getSQLReportStepsByJobUid(jobUid));
	}

}
