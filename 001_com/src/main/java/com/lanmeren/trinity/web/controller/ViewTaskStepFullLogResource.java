/*
 * Single read-only endpoint that returns the full step logs of one task within one job, fetched
 * through the injected API and sent as JSON or XML.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ViewTaskStepFullLogAPI;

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
@RequestMapping(path= "/view-task-step-full-log-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class ViewTaskStepFullLogResource {
	@Autowired
	private ViewTaskStepFullLogAPI vtsflAPI;

	@GetMapping(path = "/visit-full-logs-by-taskuid-and-jobuid")
	public ResponseEntity<?> visitFullLogsByTaskUidAndJobUid(@RequestParam(name="taskuid") String taskUid, @RequestParam(name="jobuid") String jobUid) throws SQLException {
		// Both query parameters are required by default, so a request that lacks either is
		// rejected by Spring before the API is called. Task uid goes first, then job uid.
		return ResponseEntity.ok(vtsflAPI.getFullLogsByTaskAndJobUid(taskUid, jobUid));
	}
}
