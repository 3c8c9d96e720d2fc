/*
 * Exposes one read endpoint under /taskstatusagentlog-resource that returns agent task-status log
 * entries for one agent within a time range, delegating the query to TaskStatusAgentLogAPI and
 * answering in JSON or XML.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskStatusAgentLogAPI;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Requires ROLE_USER, like the task controller.
 */
@Secured({"ROLE_USER"})
@RestController
@RequestMapping(path = "/taskstatusagentlog-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class TaskStatusAgentLogResource {

    @Autowired
    private TaskStatusAgentLogAPI taskStatusAgentLogAPI;

    // All three parameters are required. The times must match yyyy-MM-dd HH:mm:ss, with a space
    // between date and time that must be sent as %20 or + in a query string; a value in any other
    // format fails conversion with 400 before the API runs.
    @GetMapping(path = "/visit-by-agentuid-and-time")
    public ResponseEntity<?> visitByAgentUidAndTime(@RequestParam(name = "agentuid") String agentUid,
                                                    @RequestParam(name = "timebegin") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeBegin,
                                                    @RequestParam(name = "timeend") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date timeEnd) throws SQLException {
        // Both parsed Date bounds go through unchanged; whether the range is inclusive is up to
        // getLogsByAgentUidAndTime.
        return ResponseEntity.ok(taskStatusAgentLogAPI.getLogsByAgentUidAndTime(agentUid, timeBegin, timeEnd));
    }

}
