/*
 * Exposes one read-only GET endpoint that returns the status-reason history of a task, looked up
 * by its uid through TaskStatusReasonHistoryAPI. The required taskuid parameter is passed on
 * unchanged, and the result is wrapped in a 200 response rendered as JSON or XML according to the
 * Accept header, for callers holding ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskStatusReasonHistoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/taskstatusreasonhistory-resource", produces = { "application/json", "application/xml" })
public class TaskStatusReasonHistoryResource {

	@Autowired
	private TaskStatusReasonHistoryAPI taskStatusReasonHistoryAPI;

	@GetMapping(path = "/visit-by-taskuid")
	public ResponseEntity<?> visitByTaskUid(@RequestParam(name = "taskuid") String taskUid) throws SQLException {
		return ResponseEntity.ok(taskStatusReasonHistoryAPI.getHistoriesByTaskUid(taskUid));
	}
}
