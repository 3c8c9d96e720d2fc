package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobCheckOutStatusAPI;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCheckOutStatusDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.Set;

import org.owasp.encoder.Encode;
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

/**
 * Every endpoint in this class requires ROLE_USER, and the Accept header selects JSON or XML. Each
 * handler answers 200 with the API's result, and exceptions propagate.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobCheckOutStatus")
@RestController
@RequestMapping(path = "/streamjobcheckoutstatus-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamJobCheckOutStatusResource {

	@Autowired
	private StreamJobCheckOutStatusAPI streamJobCheckOutStatusAPI;

	// The array is empty, so query and form binding keeps every field. The @RequestBody DTO does
	// not pass through this list.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	    final String[] disAllowedFields = new String[] {};
	    binder.setDisallowedFields(disAllowedFields);
	}

    /**
     * Retrieve checkout status by job UID.
     *
     * @param jobuid The UID of the job to retrieve checkout status for.
     * @return The checkout status with 200 status.
     * @throws SQLException If there's a database error.
     */
    @GetMapping(path = "/visit-streamjobcheckoutstatus-by-jobuid/{jobuid}")
    public ResponseEntity<?> visitStreamJobCheckOutStatusByJobuid(@PathVariable String jobuid) throws SQLException {
    	return ResponseEntity.ok(streamJobCheckOutStatusAPI.getCheckOutStatus(jobuid));
    }

	/**
	 * Retrieve checkout status by multiple job UIDs.
	 *
	 * @param jobuids A set of job UIDs to retrieve checkout status for.
	 * @return The checkout statuses with 200 status.
	 */
	@PostMapping(path = "/visit-streamjobcheckoutstatus-by-jobuids")
    public ResponseEntity<?> visitStreamJobCheckOutStatusByJobuids(@RequestBody Set<String> jobuids){
    	// The body is a JSON array, and duplicate job UIDs collapse into one Set entry.
    	return ResponseEntity.ok(streamJobCheckOutStatusAPI.getCheckOutStatusByUids(jobuids));
    }

	/**
	 * Retrieve all checkout statuses.
	 *
	 * @return The checkout statuses with 200 status.
	 * @throws SQLException If there's a database error.
	 */
    @GetMapping(path = "/visit-all-streamjobcheckoutstatus")
    public ResponseEntity<?> visitAllStreamJobCheckOutStatus() throws SQLException {
    	return ResponseEntity.ok(streamJobCheckOutStatusAPI.getAllCheckOutStatus());
    }

	/**
	 * Create a new checkout status.
	 *
	 * @param checkOutStatusDTO The checkout status data to create.
	 * @param request           The HTTP request to resolve the user IP.
	 * @return The HTML-encoded result with 200 status.
	 * @throws Exception If any error occurs.
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}", parameterDescription = "#{getStreamJobName('${p1.jobuid}')}")
	@PostMapping(path = "/create-streamjobcheckoutstatus")
    public ResponseEntity<?> createStreamJobCheckOutStatus(@RequestBody StreamJobCheckOutStatusDTO checkOutStatusDTO,
                                               HttpServletRequest request) throws Exception {
		// The caller's IP is taken from the HTTP request, not from the DTO. The result is
		// HTML-escaped, so "a<b" is returned as "a&lt;b".
		return ResponseEntity.ok(Encode.forHtml(streamJobCheckOutStatusAPI.createCheckOutStatus(checkOutStatusDTO, RequestUtil.getIP(request))));
    }

    /**
     * Remove a checkout status by job UID.
     *
     * @param jobuid The UID of the job whose checkout status should be removed.
     * @return The removal result with 200 status.
     * @throws SQLException If there's a database error.
     */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobName('${p1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjobcheckoutstatus/{jobuid}")
	public ResponseEntity<?> removeStreamJobCheckOutStatus(@PathVariable String jobuid) throws SQLException {
		// This is audited as a HIGH-level delete keyed by job UID, with the job's name as
		// description.
		return ResponseEntity.ok(streamJobCheckOutStatusAPI.removeCheckOutStatus(jobuid));
	}
}
