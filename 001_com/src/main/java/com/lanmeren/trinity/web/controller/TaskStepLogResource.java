/*
 * Looks up task step logs through TaskStepLogAPI in four ways: by a set of task uids, by one task
 * uid, by task and job uid, or by task, job and step uid. Each handler binds its query parameters,
 * makes a single API call and wraps the result in a 200 response. The handlers share nothing but
 * the injected API.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskStepLogAPI;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/task-step-log-resource", produces = { "application/json", "application/xml" })
public class TaskStepLogResource {

	@Autowired
	private TaskStepLogAPI taskStepLogAPI;

	// Accepts both GET and POST. In either case the uids come from taskuid request parameters,
	// which may be repeated or comma-separated. They are gathered into a Set, so a uid sent twice
	// is passed on only once.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-step-logs-by-taskuids")
	public ResponseEntity<?> visitOutputLogByTaskUids(@RequestParam(name = "taskuid") Set<String> taskUuids)
			throws SQLException {
		return ResponseEntity.ok(taskStepLogAPI.getTaskStepLogsByTaskUids(taskUuids));
	}

	@GetMapping(path = "/visit-step-logs-by-taskuid")
	public ResponseEntity<?> visitOutputLogByTaskUid(@RequestParam(name = "taskuid") String taskUuid)
			throws SQLException {
		return ResponseEntity.ok(taskStepLogAPI.getTaskStepLogsByTaskUid(taskUuid));
	}

	// All three parameters are required, and they are handed to getTaskStepLogsByTJSUid in task,
	// job, step order.
	@GetMapping(path = "/visit-step-logs-by-task-job-step-uids")
	public ResponseEntity<?> visitOutputLogByTJSUid(@RequestParam(name = "taskuid") String taskUuid,
			@RequestParam(name = "jobuid") String jobUuid, @RequestParam(name = "stepuid") String stepUuid)
			throws SQLException {
		return ResponseEntity.ok(taskStepLogAPI.getTaskStepLogsByTJSUid(taskUuid, jobUuid, stepUuid));
	}

	@GetMapping(path = "/visit-step-logs-by-task-job-uids")
	public ResponseEntity<?> visitOutputLogByTSUid(@RequestParam(name = "taskuid") String taskUuid,
			@RequestParam(name = "jobuid") String jobUuid) throws SQLException {
		return ResponseEntity.ok(taskStepLogAPI.getTaskStepLogsByTJUid(taskUuid, jobUuid));
	}
}
