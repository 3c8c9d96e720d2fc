/*
 * Exposes task-log queries and historical-task reruns over HTTP. Each handler binds request or
 * path parameters and passes them straight to the injected TaskLogAPI, and that call's result
 * becomes the body of a 200 response. The class-level mapping puts every endpoint under one path
 * prefix, requires ROLE_USER for all of them, and lets the body be written as JSON or XML. No
 * state is held apart from the injected API, and each handler lets an SQLException thrown by the
 * API propagate. Only the two rerun handlers carry Auditing annotations marking them as high-level
 * Rerun actions.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskLogAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * TaskLogResource provides RESTful web services on task logs.
 *
 */
@Secured({"ROLE_USER"})
@AuditingType(targetType = "TaskLog")
@RestController
@RequestMapping(path = "/task-log-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE
})
public class TaskLogResource {

	// The single collaborator shared by every handler; all data access and rerun logic is
	// delegated here.
	@Autowired
	private TaskLogAPI taskLogAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Called with no field names, so no request field is excluded from data binding for this
		// controller.
		binder.setDisallowedFields();
	}

	// upstreamuid is required; if it is missing, Spring rejects the request before this method
	// runs.
	@GetMapping(path = "/visit-logs-by-upstreamuid")
	public ResponseEntity<?> visitLogsByUpstreamUid(@RequestParam(name = "upstreamuid") String upstreamUid) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getTaskLogsByUpstreamUid(upstreamUid));
	}

	// Accepts GET or POST; repeated taskuid parameters are collected into a Set, so duplicate ids
	// reach the API only once.
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/visit-logs")
	public ResponseEntity<?> visitTasks(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getTaskLogs(taskUids));
	}

	// Only taskstatus is required. Every other filter may be absent and is then passed to the API
	// as null, while the task dates arrive as Long values.
	@GetMapping(path = "/visit-logs-by-filters")
	public ResponseEntity<?> visitTaskLogsByFilters(
			@RequestParam(name = "txdatebegin", required = false) String txdateBegin,
			@RequestParam(name = "txdateend", required = false) String txdateEnd,
			@RequestParam(name = "taskdatebegin", required = false) Long taskdateBegin,
			@RequestParam(name = "taskdateend", required = false) Long taskdateEnd,
			@RequestParam(name = "taskstatus") Set<String> taskStatuses,
			@RequestParam(name = "busentityname", required = false) String busEntityName,
			@RequestParam(name = "categoryname", required = false) String categoryName,
			@RequestParam(name = "jobname", required = false) String jobName,
			@RequestParam(name = "flowname", required = false) String flowName,
			@RequestParam(name = "dagname", required = false) String dagName
	) throws SQLException{
		// Arguments are passed in the same order as the request parameters, with the date bounds
		// paired as begin then end.
		return ResponseEntity.ok(
				taskLogAPI.getTaskLogsByFilter(
						txdateBegin, txdateEnd,
						taskdateBegin, taskdateEnd,
						taskStatuses,
						busEntityName,
						categoryName,
						jobName, flowName,
						dagName
				)
		);
	}

	// All four parameters are required Integers or Strings; a non-numeric taskdate, tasktime or
	// limit fails conversion before the API is called.
	@GetMapping(path = "/visit-logs-by-jobandflowuid-before-taskdatetime")
	public ResponseEntity<?> visitTaskLogBeforeTaskDateTime(
			@RequestParam(name = "jobandflowuid") String jobAndFlowUid,
			@RequestParam(name = "taskdate") Integer taskDate,
			@RequestParam(name = "tasktime") Integer taskTime,
			@RequestParam(name = "limit") Integer limit
	) throws SQLException{
		// The date, time and limit are forwarded unchanged, so any range checking is up to the
		// API.
		return ResponseEntity.ok(
				taskLogAPI.getTaskLogsByJobAndFlowUidBeforeTaskDateTime(jobAndFlowUid, taskDate, taskTime, limit)
		);
	}


	// The audit description embeds the ${p1} placeholder, and the User argument is handed to the
	// API alongside the task id set.
	@Auditing(action = Action.Rerun, level = Level.HIGH, parameterDescription = "Rerun historical tasks [${p1}]")
	@PostMapping(path = "/rerun-historical-tasks")
	public ResponseEntity<?> rerunHistoricalTasks(@RequestParam(name = "taskuid") Set<String> taskUids, User user) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.rerunHistoricalTasks(taskUids, user));
	}

	// Unlike the batch rerun, the task id travels in the path and is also used as the audit
	// record's uid through ${p1}.
	@Auditing(action = Action.Rerun, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Rerun historical task")
	@PostMapping(path = "/rerun-historical-task/{taskUid}")
	public ResponseEntity<?> rerunHistoricalTask(@PathVariable String taskUid, User user) throws SQLException{
		// Only this endpoint HTML-escapes its result: the returned string is encoded so that
		// characters such as < become &lt; before it is written to the response.
		return ResponseEntity.ok(Encode.forHtml(taskLogAPI.rerunHistoricalTask(taskUid, user)));
	}

	// Looks up logs by a single required flowtaskuid.
	@GetMapping(path = "/visit-logs-by-flowtaskuid")
	public ResponseEntity<?> visitTaskLogByFlowTaskUid(@RequestParam(name = "flowtaskuid") String flowTaskUid) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getTaskLogsByFlowTaskUid(flowTaskUid));
	}

	// Returns the one log found for the task id taken from the path.
	@GetMapping(path = "/visit-log-by-taskuid/{taskUid}")
	public ResponseEntity<?> visitTaskLogByTaskUid(@PathVariable String taskUid) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getTaskLogByTaskUid(taskUid));
	}

	// Returns the logs for a single required jobandflowuid.
	@GetMapping(path = "/visit-logs-by-jobandflowuid")
	public ResponseEntity<?> visitTaskLogsByJobAndFlowUid(@RequestParam(name = "jobandflowuid") String jobAndFlowUid) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getTaskLogsByJobAndFlowUid(jobAndFlowUid));
	}

	// Accepts GET or POST with one or more jobandflowuid values gathered into a Set, and forwards
	// them in a single call.
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/visit-latest-succeed-log-by-jobandflowuids")
	public ResponseEntity<?> visitLatestSucceedTaskLogByJobAndFlowUids(@RequestParam(name = "jobandflowuid") Set<String> jobAndFlowUids) throws SQLException{
		return ResponseEntity.ok(taskLogAPI.getLatestSucceedTaskLogByJobAndFlowUids(jobAndFlowUids));
	}


}
