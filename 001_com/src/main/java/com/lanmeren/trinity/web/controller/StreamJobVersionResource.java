/*
 * Manages stored versions of a job, each identified by a job uid together with an integer version
 * number. Lookups, existence checks and deletes take these as query parameters, or take only the
 * job uid as a path variable. Creation receives a version DTO in the body and also passes the
 * caller's IP address, taken from the servlet request, to the API. The create and delete handlers
 * are audited with the job name and version.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobVersionAPI;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.streamjob.db.model.StreamJobVersionDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;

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

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobVersion")
@RestController
@RequestMapping(path = "/streamjobversion-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamJobVersionResource {
	@Autowired
	private StreamJobVersionAPI streamJobVersionAPI;
	
	// No fields are disallowed, so every property of the version DTO is bindable.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disAllowedFields = new String[]{};
		binder.setDisallowedFields(disAllowedFields);
	}
				

	// Both query parameters are required; a version that does not parse as an Integer fails
	// binding before the API is called.
	@GetMapping(path = "/visit-streamjobversion")
	public ResponseEntity<?> visitStreamJobVersion(@RequestParam(name="jobuid") String jobuid,@RequestParam(name="version") Integer version) throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.getStreamJobVersion(jobuid,version));
	}
	
	@GetMapping(path = "/visit-all-streamjobversions")
	public ResponseEntity<?> visitAllStreamJobVersions() throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.getAllStreamJobVersions());
	}
	
	@GetMapping(path = "/visit-streamjobversions-by-streamjob/{jobuid}")
	public ResponseEntity<?> visitStreamJobVersionsByStreamJob(@PathVariable String jobuid) throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.getStreamJobVersionsByJob(jobuid));
	}
	
	// Takes the same jobuid and version pair as the lookup, and returns whatever the API reports
	// for that pair.
	@GetMapping(path = "/is-streamjobversion-exist")
	public ResponseEntity<?> isStreamJobVersionExist(@RequestParam(name="jobuid") String jobuid,@RequestParam(name="version") Integer version) throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.isStreamJobVersionExist(jobuid,version));
	}
	
	// The audit uid is the body's jobuid and version joined by '&', for example "J1&3"; the
	// description shows the resolved job name, a colon, and the version.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}&${p1.version}", parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:${p1.version}")
	@PostMapping(path = "/create-streamjobversion")
	public ResponseEntity<?> createStreamJobVersion(@RequestBody StreamJobVersionDTO versionDTO, HttpServletRequest request) throws Exception {
		return ResponseEntity.ok(streamJobVersionAPI.createStreamJobVersion(versionDTO, RequestUtil.getIP(request)));
	}
	
	// Uses the same uid pair as creation, taken here from query parameters p1 and p2, so the add
	// and delete audit records for one version share an identifier.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "#{getStreamJobName('${p1}')}:${p2}", quickEvaluate=true)
	@GetMapping(path = "/remove-streamjobversion")
	public ResponseEntity<?> removeStreamJobVersion(@RequestParam(name="jobuid") String jobuid,@RequestParam(name="version") Integer version) throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.removeStreamJobVersion(jobuid,version));
	}
	
	// Removes every version of the job, so only the job uid is audited.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobName('${p1}')}", quickEvaluate=true)
	@GetMapping(path = "/remove-streamjobversions-by-streamjob/{jobuid}")
	public ResponseEntity<?> removeStreamJobVersionsByStreamJob(@PathVariable String jobuid) throws SQLException {
		return ResponseEntity.ok(streamJobVersionAPI.removeStreamJobVersionsByJob(jobuid));
	}
	
}
