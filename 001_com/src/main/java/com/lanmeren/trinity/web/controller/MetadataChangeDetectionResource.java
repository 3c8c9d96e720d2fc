/*
 * REST controller for reviewing and updating steps affected by metadata changes to a table, and
 * for listing the table uids linked to a job. Each request creates its own
 * MetadataChangeDetectionAPI, so no state carries over between requests. The step endpoints call
 * initialData before using the instance. The update is audited as an Edit at MIDDLE level, and all
 * endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetadataChangeDetectionAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetadataChangeDetectionDTO;

import java.sql.SQLException;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "MetadataChangeDetection")
@RestController
@RequestMapping(path = "/metadata-change-detection-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetadataChangeDetectionResource {
	
	@GetMapping(path = "/visit-changed-steps/{tableUid}")
	public ResponseEntity<?> visitChangedSteps(@PathVariable String tableUid) throws SQLException {
		// A fresh API object for each call keeps this request's loaded data apart from any other
		// request.
		MetadataChangeDetectionAPI detectionAPI = new MetadataChangeDetectionAPI();
        // Prepares the instance before getChangedSteps is called on it.
        detectionAPI.initialData();
		return ok(detectionAPI.getChangedSteps(tableUid));
	}
	
	@Auditing(action = Action.Edit, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/update-changed-steps/{tableUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE  })
	public ResponseEntity<?> updateChangedSteps(@PathVariable String tableUid, @RequestBody List<MetadataChangeDetectionDTO> selectedStepsDto) throws SQLException {
		MetadataChangeDetectionAPI detectionAPI = new MetadataChangeDetectionAPI();
		detectionAPI.initialData();
		// The return value is discarded, so this call matters only through what it leaves in this
		// instance before updateChangedSteps runs; keep the order initialData, getChangedSteps,
		// updateChangedSteps.
		detectionAPI.getChangedSteps(tableUid);
		return ok(detectionAPI.updateChangedSteps(tableUid, selectedStepsDto));
	}
	
	@GetMapping(path = "/visit-tableuids-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitTableUidsByJobUid(@PathVariable String jobUid) throws SQLException {
		// Also a fresh instance, but here initialData is not called before getTableUidByJobUid.
		MetadataChangeDetectionAPI detectionAPI = new MetadataChangeDetectionAPI();
		return ok(detectionAPI.getTableUidByJobUid(jobUid));
	}
}
