/*
 * Returns the output log of one task step, selected by the uid in the required tasksteploguid
 * query parameter and fetched with TaskStepOutputLogAPI. The value comes back in a 200 response as
 * JSON or XML, and an SQLException from the lookup propagates out of the handler.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskStepOutputLogAPI;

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
@RequestMapping(path = "/task-step-output-log-resource", produces = { "application/json", "application/xml" })
public class TaskStepOutputLogResource {

	@Autowired
	private TaskStepOutputLogAPI tsolAPI;

	@GetMapping(path = "/visit-output-log-by-uid")
	public ResponseEntity<?> visitOutputLogByUid(@RequestParam(name = "tasksteploguid") String taskStepLogUid) throws SQLException {
		return ResponseEntity.ok(tsolAPI.getOutputLogByUid(taskStepLogUid));
	}
	
}
