/*
 * Offers read-only lookups of task job logs by one task uid, several task uids, a task, job and
 * flow uid triple, or a list of job statuses. Each handler hands its request parameters to
 * TaskJobLogAPI and returns the result with status 200. No endpoint here is audited.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskJobLogAPI;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/task-job-log-resource", produces = {MediaType.APPLICATION_JSON_VALUE,
MediaType.APPLICATION_XML_VALUE})
public class TaskJobLogResource {
	
	@Autowired
	private TaskJobLogAPI taskJobLogAPI;
	
	// Accepts both GET and POST. Repeated parameters such as taskuid=a&taskuid=b, or a
	// comma-separated value, become one Set, and duplicate uids collapse.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-job-logs-by-taskuids")
	public ResponseEntity<?> visitJobLogsByTaskUids(@RequestParam("taskuid") Set<String> taskUid) 
			throws SQLException {
		return ResponseEntity.ok(taskJobLogAPI.getTaskJobLogsByTaskUids(taskUid));
	}
	
	@GetMapping(path = "/visit-job-logs-by-taskuid")
	public ResponseEntity<?> visitJobLogsByTaskUid(@RequestParam("taskuid") String taskUid) 
			throws SQLException {
		return ResponseEntity.ok(taskJobLogAPI.getTaskJobLogsByTaskUid(taskUid));
	}
	
	// All three parameters are required and are passed in task, job, flow order, matching
	// getTaskJobLogsByTJFUid.
	@GetMapping(path = "/visit-job-logs-by-task-job-flow-uids")
	public ResponseEntity<?> visitJobLogsByTJFUid(@RequestParam("taskuid") String taskUid,
			@RequestParam("jobuid") String jobUid,
			@RequestParam("flowuid") String flowUid) 
			throws SQLException {
		return ResponseEntity.ok(taskJobLogAPI.getTaskJobLogsByTJFUid(taskUid, jobUid, flowUid));
	}
	
	// Binds to a List rather than a Set, so the statuses keep their request order and any repeats.
	@GetMapping(path = "/visit-job-logs-by-jobstatus")
	public ResponseEntity<?> visitJobLogsByStatuses(@RequestParam("jobstatus") List<String> jobStatuses) 
			throws SQLException {
		return ResponseEntity.ok(taskJobLogAPI.getTaskJobLogsByJobStatuses(jobStatuses));
	}

}
