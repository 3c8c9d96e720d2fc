/*
 * Gives read-only access to a job flow's version history under /jobflowversionhistory-resource for
 * ROLE_USER callers, in JSON or XML. Both handlers take the flow UID as the jobflowuid query
 * parameter, not a path segment, and return the JobFlowVersionHistoryAPI result unchanged; the Ex
 * variant calls a different API method and declares Exception rather than SQLException. The class
 * has no auditing annotations.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowVersionHistoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/jobflowversionhistory-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobFlowVersionHistroyResource {
	@Autowired
	private JobFlowVersionHistoryAPI jobFlowVersionHistoryAPI;

	// jobflowuid is required by default, so a request without it fails before the API is called.
	@GetMapping(path = "/visit-histories-by-jobflowuid")
	public ResponseEntity<?> visitHistoriesByJobFlowUid(@RequestParam(name = "jobflowuid") String jobFlowUid)
			throws SQLException {
		return ResponseEntity.ok(jobFlowVersionHistoryAPI.getHistoriesByJobFlowUid(jobFlowUid));
	}

	@GetMapping(path = "/visit-histories-ex-by-jobflowuid")
	public ResponseEntity<?> visitHistoriesExByJobFlowUid(@RequestParam(name = "jobflowuid") String jobFlowUid)
			throws Exception {
		return ResponseEntity.ok(jobFlowVersionHistoryAPI.getHistoriesExByJobFlowUid(jobFlowUid));
	}
}
