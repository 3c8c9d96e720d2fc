/*
 * Serves task-status server log entries that fall within a time window given as two query
 * parameters. Spring parses each value with the pattern yyyy-MM-dd HH:mm:ss into a Date before the
 * handler runs, and the handler passes both to TaskStatusServerLogAPI unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskStatusServerLogAPI;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/taskstatusserverlog-resource", produces = { "application/json", "application/xml" })
public class TaskStatusServerLogResource {

	@Autowired
	private TaskStatusServerLogAPI taskStatusServerLogAPI;

	// Both parameters are required, so a missing value fails binding before getLogsByTime is
	// called. A value that holds only the date part, with no time, also fails binding.
	@GetMapping(path = "/visit-by-time")
	public ResponseEntity<?> visitByTime(
			@RequestParam(name = "timebegin") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeBegin,
			@RequestParam(name = "timeend") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeEnd)
			throws SQLException {
		return ResponseEntity.ok(taskStatusServerLogAPI.getLogsByTime(timeBegin, timeEnd));
	}
}
