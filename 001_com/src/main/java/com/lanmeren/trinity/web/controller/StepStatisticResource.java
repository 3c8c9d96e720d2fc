/*
 * Exposes REST endpoints that delete, edit, create and look up step statistics keyed by a step
 * uid. Each handler hands its arguments straight to the injected StepStatisticAPI and wraps the
 * result in a 200 response. The three writing endpoints carry @Auditing annotations under the
 * class-level StepStatistic target type, while the read endpoint is not audited. SQLException from
 * the API is not caught here and propagates to Spring's exception handling.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.StepStatisticAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.StepStatisticDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StepStatistic")
@RestController
@RequestMapping(path = {"/step-statistic-resource" }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StepStatisticResource {

	@Autowired
	private StepStatisticAPI stepStatisticAPI;

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid ="${p1}")
	@DeleteMapping(path = {"/remove-step-statistic/{stepUid}"})
    public ResponseEntity<?> removeStepStatistic(@PathVariable String stepUid) throws SQLException {
        // Only this endpoint passes its result through OWASP Encode.forHtml, so characters such as
        // < and & in the returned string are HTML-escaped before being sent.
        return ResponseEntity.ok(Encode.forHtml(stepStatisticAPI.removeStepStatistic(stepUid)));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid ="${p1}")
	@PutMapping(path = {"/edit-step-statistic/{stepUid}"} , consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editStepStatistic(@PathVariable String stepUid, @RequestBody StepStatisticDTO stepStatisticDto) throws SQLException {
		// The path uid and the JSON or XML body reach createOrEdit as separate arguments, both
		// unchanged.
		return ResponseEntity.ok(stepStatisticAPI.createOrEdit(stepUid, stepStatisticDto));
	}

	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid ="${p1}")
	@PostMapping(path = {"/create-step-statistic"} , consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createStepStatistic(@RequestBody StepStatisticDTO stepStatisticDto) throws SQLException {
		return ResponseEntity.ok(stepStatisticAPI.createStepStatistic(stepStatisticDto));
	}

	@GetMapping(path = {"/visit-step-statistic-by-stepuid/{stepUid}"})
    public ResponseEntity<?> visitJobTxDate(@PathVariable String stepUid) throws SQLException {
		// The statistic is looked up by the step uid taken from the path.
		return ResponseEntity.ok(stepStatisticAPI.getStepStatisticByStepUid(stepUid));
	}
}
