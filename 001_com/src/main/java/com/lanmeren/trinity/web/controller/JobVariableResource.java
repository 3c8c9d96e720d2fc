/*
 * Manages a job's variables over HTTP through the injected JobVariableAPI. A PUT replaces the
 * variables, one POST adds to them and another POST removes them, each taking a list of variable
 * DTOs as a JSON or XML body. Two GETs read either one variable by job uid and name or all of a
 * job's variables. The three write handlers carry HIGH-level Auditing annotations whose uid
 * template takes jobuid from element 0 of the first argument. ROLE_USER is required.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobVariableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobVariableDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobVariable")
@RestController
@RequestMapping(path = "/job-variable-resource", produces = { "application/json", "application/xml" })
public class JobVariableResource {
	
	@Autowired
	private JobVariableAPI jobVariableAPI;
	
	@Auditing(action=Action.Edit , level=Level.HIGH,parameterUid="${p1.get(0).jobuid}", parameterDescription="${p1}")
	@PutMapping(path = "/replace-variables-by-job", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> replaceJobVariablesByJob(@RequestBody List<JobVariableDTO> jobVariables) throws SQLException {	
		// The replacement's result is returned as-is, with no HTML escaping, unlike the removal
		// handler below.
		return ResponseEntity.ok(jobVariableAPI.replaceJobVariablesByJob(jobVariables));
	}
	
	@Auditing(action=Action.Add , level=Level.HIGH,parameterUid="${p1.get(0).jobuid}", parameterDescription="${p1}")
	@PostMapping(path = "/add-variables-to-job", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> addVariablesToJob(@RequestBody List<JobVariableDTO> jobVariables) throws SQLException {	
		// Adding is mapped to POST rather than PUT, and the API's result becomes the response body
		// unchanged.
		return ResponseEntity.ok(jobVariableAPI.addVariablesToJob(jobVariables));
	}
	
	@Auditing(action=Action.Delete , level=Level.HIGH,parameterUid="${p1.get(0).jobuid}", parameterDescription="${p1}")
	@PostMapping(path = "/remove-variables-from-job", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> removeVariablesFromJob(@RequestBody List<JobVariableDTO> varsDto) throws SQLException 
    {
        // The API's result is a string, HTML-escaped with the OWASP encoder before it is returned.
        return ResponseEntity.ok(Encode.forHtml(jobVariableAPI.removeVariablesFromJob(varsDto)));
    }
	
	@GetMapping(path = "/visit-variable-by-jobuid-and-varname/{jobUid}/{varName}")
	public ResponseEntity<?> visitVariableByJobUidAndVarName(
			@PathVariable("jobUid") String jobUid, 
			@PathVariable("varName") String varName) throws SQLException 
    {
        // Both path segments are named explicitly, and {varName} matches a single path segment, so
        // a name containing a slash would not reach this handler.
        return ResponseEntity.ok(jobVariableAPI.getVarByJobUidAndVarName(jobUid, varName));
    }

	@GetMapping(path = "/visit-variables-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitVariablesByJobUid(@PathVariable String jobUid) throws SQLException 
    {
        // The jobUid binding relies on the Java parameter name, because the annotation gives none.
        return ResponseEntity.ok(jobVariableAPI.getVarByJobUid(jobUid));
    }
	
}
