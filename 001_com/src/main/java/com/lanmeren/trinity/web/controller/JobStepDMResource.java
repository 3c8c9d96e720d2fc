/*
 * Serves the DM kind of job step over HTTP: create, edit, read and delete a step, look up
 * stored-procedure info for a connection, and drive a debug session. A debug session is a start
 * call, then any number of next calls, then a stop call. Each of these is keyed by the step uid in
 * the path and by the calling user's uid, and stop also takes a counter. All work is delegated to
 * the injected JobStepDMAPI; the write endpoints are audited, and the delete result is
 * HTML-encoded before it is sent.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobStepDMAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DMDebugDTO;
import com.lanmeren.trinity.web.model.JobStepDMDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobStepDM")
@RestController
@RequestMapping(path="/job-step-dm-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobStepDMResource {
	
	@Autowired
	private JobStepDMAPI jobStepDMAPI;

	// The binder gets an empty disallowed list, so no field name is blocked when this controller
	// binds request data.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields( new String[]{} );
	}
	
	// Unlike the edit and create audits, which read the uid from the body through getStepuid(),
	// this one works from the path variable.
	@Auditing(action=Action.Delete,level=Level.HIGH, parameterUid="${q1}", parameterDescription = "#{getJobStepDesc('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove-step/{stepUid}")
    public ResponseEntity<?> removeStep(@PathVariable String stepUid) throws SQLException {
        // The API's text result is HTML-encoded before it is returned, so "<b>" comes back as
        // "&lt;b&gt;".
        return ok(Encode.forHtml(jobStepDMAPI.deleteJobStepDM(stepUid)));
    }
	
	@Auditing(action=Action.Edit,level=Level.HIGH, parameterUid="${p1.getStepuid()}", parameterDescription = "#{getJobStepDesc('${p1.getStepuid()}')}")
	@PutMapping(path = "/edit-step", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editStep(@RequestBody JobStepDMDTO stepDto) throws SQLException {
		// Edit and create differ only in HTTP verb and API call: both take the whole step DTO from
		// the body and return the API's result without HTML encoding.
		return ok(jobStepDMAPI.updateJobStepDM(stepDto));
	}
	
	@Auditing(action=Action.Add,level=Level.HIGH, parameterUid="${p1.getStepuid()}", parameterDescription = "#{getJobStepDesc('${p1.getStepuid()}')}")
	@PostMapping(path = "/create-step", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createStep(@RequestBody JobStepDMDTO jobStepDM) throws SQLException {
		return ok(jobStepDMAPI.createJobStepDM(jobStepDM));
	}

	@GetMapping(path = "/visit-step-by-stepuid/{stepUid}")
	public ResponseEntity<?> visitJobStepDMByStepUid(@PathVariable String stepUid) throws SQLException {
		return ok(jobStepDMAPI.getJobStepDMByStepUid(stepUid));
	}
	
	// Both query parameters are required, and the API receives them exactly as sent, for example
	// connectionuid=c1&spname=load_proc.
	@GetMapping(path = "/get-store-procedure-info")
	public ResponseEntity<?> getStoreProcedureInfo(@RequestParam(name = "connectionuid") String connectionuid, @RequestParam(name = "spname") String spName) throws SQLException {
		return ok(jobStepDMAPI.getSPInfo(connectionuid, spName));
	}
	
	// User has no binding annotation; its getUseruid() value is what ties the debug session to the
	// caller.
	@PostMapping(path = "/debug-start/{stepUid}", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<?> debugStart(@PathVariable String stepUid, @RequestBody DMDebugDTO debugDTO, User user) throws SQLException, JCSRuntimeException {
		return ok(jobStepDMAPI.dmDebugStart(stepUid, debugDTO, user.getUseruid()));
	}
	
	// This mapping declares no consumes list, so it does not narrow the request content type by
	// itself, though the body still has to convert to DMDebugDTO.
	@PostMapping(path = "/debug-next/{stepUid}")
    public ResponseEntity<?> debugNext(@PathVariable String stepUid, @RequestBody DMDebugDTO debugDTO, User user) throws SQLException, JCSRuntimeException {
		return ok(jobStepDMAPI.dmDebugNext(stepUid, debugDTO, user.getUseruid()));
	}

	// counter is a primitive int, so a missing or non-numeric value is rejected with a 400 before
	// the API runs instead of arriving as null.
	@DeleteMapping(path = "/debug-stop/{stepUid}")
    public ResponseEntity<?> debugStop(@PathVariable String stepUid, @RequestParam(name = "counter") int counter, User user) throws SQLException, JCSRuntimeException {
		return ok(jobStepDMAPI.dmDebugStop(stepUid, counter, user.getUseruid()));
	}
}
