/*
 * Read-only endpoints that return the version histories of one job DAG, named by the required
 * jobdaguid query parameter. They return whatever JobDAGVersionHistoryAPI produces, with no
 * encoding. Neither handler is audited.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGVersionHistoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@RestController
@RequestMapping(path = "/jobdagversionhistory-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGVersionHistroyResource {

	@Autowired
	private JobDAGVersionHistoryAPI jobDAGVersionHistoryAPI;

	@GetMapping(path = "/visit-histories-by-jobdaguid")
	public ResponseEntity<?> visitHistoriesByJobDAGUid(@RequestParam(name = "jobdaguid") String jobDAGUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGVersionHistoryAPI.getHistoriesByJobDAGUid(jobDAGUid));
	}

	// The extended lookup may throw any Exception, and it leaves the handler unchanged.
	@GetMapping(path = "/visit-histories-ex-by-jobdaguid")
	public ResponseEntity<?> visitHistoriesExByJobDAGUid(@RequestParam(name = "jobdaguid") String jobDAGUid) throws Exception {
		return ResponseEntity.ok(this.jobDAGVersionHistoryAPI.getHistoriesExByJobDAGUid(jobDAGUid));
	}
}
