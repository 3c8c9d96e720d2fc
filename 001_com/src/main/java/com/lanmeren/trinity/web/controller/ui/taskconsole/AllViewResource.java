/*
 * Serves the task console's all-view to any user: a task's dependency rules together with task
 * status, plus filtered map, job, flow and DAG listings. Each filtered handler upper-cases every
 * text filter before calling TaskConsoleAPI. The job, flow and DAG handlers also pass the caller's
 * session uid, which they read from the Spring Security authentication details.
 */
package com.lanmeren.trinity.web.controller.ui.taskconsole;

import com.lanmeren.trinity.lib.api.TaskConsoleAPI;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@RestController
@RequestMapping(path = "/all-view-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class AllViewResource {

    @Autowired
    private TaskConsoleAPI taskConsoleAPI;

    public AllViewResource() {
    }

    // The task uid is passed as given, without the upper-casing applied to the filters below.
    @GetMapping(path = "visit-task-dependency-rule-by-taskuid/{taskUid}")
    public ResponseEntity<?> visitTaskDependencyRuleByTaskUid(@PathVariable String taskUid) throws SQLException {
        return ResponseEntity.ok(taskConsoleAPI.getTaskDependencyRuleByTaskUidWithTaskStatus(taskUid));
    }

    // Missing parameters are rejected by Spring before the method runs, because all three are
    // required, so the toUpperCase calls never see null.
    @GetMapping(path = "filtered-all-view-map")
    public ResponseEntity<?> filteredAllViewMap(
            @RequestParam(required = true) String domain,
            @RequestParam(required = true) String businessEntity,
            @RequestParam(required = true) String category) throws SQLException {
        // String.toUpperCase() uses the JVM default locale, so the case folding of non-ASCII
        // filter values depends on that setting.
        return ResponseEntity.ok(taskConsoleAPI.getFilteredAllViewMap(domain.toUpperCase(), businessEntity.toUpperCase(), category.toUpperCase()));
    }

    @GetMapping(path = "filtered-all-view-jobs")
    public ResponseEntity<?> filteredAllViewJobs(
            @RequestParam(required = true) String domain,
            @RequestParam(required = true) String businessEntity,
            @RequestParam(required = true) String category,
            @RequestParam(required = true) String jobName) throws SQLException {
        // Unlike the map query, this call also scopes the result by the current session uid.
        return ResponseEntity.ok(taskConsoleAPI.getFilteredAllViewJobs(
                domain.toUpperCase(), businessEntity.toUpperCase(), category.toUpperCase(),
                jobName.toUpperCase(), this.getSessionUid()));
    }

    @GetMapping(path = "filtered-all-view-flows")
    public ResponseEntity<?> filteredAllViewFlows(
            @RequestParam(required = true) String domain,
            @RequestParam(required = true) String businessEntity,
            @RequestParam(required = true) String category,
            @RequestParam(required = true) String flowName) throws SQLException {
        return ResponseEntity.ok(taskConsoleAPI.getFilteredAllViewFlows(
                domain.toUpperCase(), businessEntity.toUpperCase(), category.toUpperCase(),
                flowName.toUpperCase(), this.getSessionUid()));
    }

    @GetMapping(path = "filtered-all-view-dags")
    public ResponseEntity<?> filteredAllViewDAGs(
            @RequestParam(required = true) String domain,
            @RequestParam(required = true) String businessEntity,
            @RequestParam(required = true) String category,
            @RequestParam(required = true) String dagName) throws SQLException {
        return ResponseEntity.ok(taskConsoleAPI.getFilteredAllViewDAGs(
                domain.toUpperCase(), businessEntity.toUpperCase(), category.toUpperCase(),
                dagName.toUpperCase(), this.getSessionUid()));
    }

    // Reads the Authentication bound to the current thread and casts its details to WSSessionDTO.
    // This only works when the authentication was created with that details type; any other type
    // throws ClassCastException here.
    private String getSessionUid() {
        return ((WSSessionDTO) SecurityContextHolder.getContext().getAuthentication().getDetails()).getSessionUid();
    }

}
