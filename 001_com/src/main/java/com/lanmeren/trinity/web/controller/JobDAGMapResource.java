/*
 * Reads, creates and updates JobDAGMap records under /job-dag-map-resource through one injected
 * JobDAGMapAPI. The read takes the DAG uid from the path. Create and edit take a JobDAGMapDTO
 * body, are audited with that DTO's getJobdaguid() value, and return the API's string result
 * HTML-encoded. The controller keeps no state beyond the API reference.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGMapAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobDAGMapDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobDAGMap")
@RestController
@RequestMapping(path = "/job-dag-map-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGMapResource {

	// Injected once and shared by all requests handled here.
	@Autowired
	private JobDAGMapAPI jobDAGMapAPI;

	@GetMapping(path = "/visit-jobdag-map-by-jobdaguid/{jobDAGUid}")
	public ResponseEntity<?> visitJobDAGMasksByJobDAGUids(@PathVariable String jobDAGUid) throws SQLException {
		// Not audited; whatever getJobDAGMap returns for the uid is serialized without encoding.
		return ResponseEntity.ok(jobDAGMapAPI.getJobDAGMap(jobDAGUid));
	}

	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "#{getJobDAGDesc('${p1.getJobdaguid()}')}"
			)
	@PostMapping(
			path = "/create-jobdag-map",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobDAGMap(@RequestBody JobDAGMapDTO jobDAGMapDTO) throws SQLException {
		// Create and edit differ only in path, audit action and API call. Both read the audited
		// uid from the body rather than from the path.
		return ResponseEntity.ok(Encode.forHtml(jobDAGMapAPI.createJobDAGMap(jobDAGMapDTO)));
	}

	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "#{getJobDAGDesc('${p1.getJobdaguid()}')}"
			)
	@PostMapping(
			path = "/edit-jobdag-map",
			consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobDAGMap(@RequestBody JobDAGMapDTO jobDAGMapDTO) throws SQLException {
		// Calls updateJobDAGMap with the whole DTO; the result is HTML-encoded, so & returns as
		// &amp;.
		return ResponseEntity.ok(Encode.forHtml(jobDAGMapAPI.updateJobDAGMap(jobDAGMapDTO)));
	}

}
