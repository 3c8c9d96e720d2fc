/*
 * Provides task-console operations for users, some of them further restricted to admins: resetting
 * schedule last-check times, the showMeThePower task action, run-frequency calculation, task
 * lookup by agent, full-text search, streamed log cleaning, the database time and a job's critical
 * path. Most handlers pass their parameters directly to TaskConsoleAPI. Log cleaning goes to
 * LogCleanerService instead, which returns an SseEmitter that streams progress, and stopLogCleaner
 * can later stop it by id. State-changing handlers carry @Auditing, and the numbers in their
 * placeholders line up with parameter positions.
 */
package com.lanmeren.trinity.web.controller.ui.taskconsole;

import com.lanmeren.trinity.lib.api.TaskConsoleAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.sse.logcleaner.LogCleanerService;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "TaskConsole Function")
@RestController
@RequestMapping(path = "/taskconsole-function-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class TaskConsoleFunctionResource {

    // Used only to record the messages of unexpected failures in resetScheduleLastCheckDateTime.
    private static final Logger log = LoggerFactory.getLogger(TaskConsoleFunctionResource.class);

    @Autowired
    private LogCleanerService logCleanerService;

    @Autowired
    private TaskConsoleAPI taskConsoleAPI;

    public TaskConsoleFunctionResource() {
    }

    // setDisallowedFields with no arguments sets an empty list, so the binder blocks no fields,
    // including those of the bound User parameters.
    @InitBinder
    public void disAllowedFields(final WebDataBinder binder) {
        binder.setDisallowedFields();
    }

    // ${p6} lines up with resetDatetime, the sixth parameter.
    @Auditing(action = Action.ResetScheduleLastCheckDateTime,
                level = Level.HIGH,
                parameterDescription = "Reset last check date time to ${p6}")
    @Secured({"ROLE_ADMIN"})
    @PostMapping(path = "reset-schedule-last-check-date-time")
    public ResponseEntity<?> resetScheduleLastCheckDateTime(
            @RequestParam(name = "jobandflowuid", required = false) Set<String> jobAndFlowUids,
            @RequestParam(name = "categoryuid", required = false) Set<String> categoryUids,
            @RequestParam(name = "busentityuid", required = false) Set<String> busentityUids,
            @RequestParam(name = "freqcategoryuid", required = false) Set<String> freqcategoryUids,
            @RequestParam(name = "frequencyuid", required = false) Set<String> frequencyUids,
            @RequestParam(name = "resetdatetime") @DateTimeFormat(pattern="yyyy-MM-dd HH:mm") Date resetDatetime) throws SQLException {
        // JCSRuntimeException passes through unchanged. Any other exception, including
        // SQLException, is logged by message only and replaced with a 503 that has fixed text, so
        // the cause never reaches the client.
        try {
            return ResponseEntity.ok(this.taskConsoleAPI.resetScheduleLastCheckDateTime(
                    jobAndFlowUids, categoryUids, busentityUids, freqcategoryUids, frequencyUids, resetDatetime));
        } catch (Exception e) {
            // Application exceptions are rethrown unchanged
            if (e instanceof JCSRuntimeException) {
                throw (JCSRuntimeException) e;
            }
            log.error(e.getMessage());
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "Server unavailable.");
        }
    }

    // ${p1} lines up with taskUid, so the audit record's parameter uid is the task acted on.
    @Auditing(action = Action.ShowMeThePower,
                level = Level.HIGH,
                parameterUid = "${p1}")
    @DeleteMapping(path = "show-me-the-power")
    public ResponseEntity<?> showMeThePower(@RequestParam(name = "taskuid") String taskUid) throws SQLException {
        // The API's result is HTML-encoded with the OWASP Encoder before it is returned.
        return ResponseEntity.ok(Encode.forHtml(this.taskConsoleAPI.showMeThePower(taskUid)));
    }

    // The User argument has no annotation, so Spring binds it as a model attribute from the
    // request parameters.
    @GetMapping(path = "calculate-run-frequency")
    public ResponseEntity<?> calculateRunFrequency(
            @RequestParam(name = "jobandflowuid") String jobAndFlowUid,
            @RequestParam(name = "tasktype") String taskType,
            @RequestParam(name = "startdatetime") @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss") Date startDateTime,
            @RequestParam(name = "enddatetime") @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss") Date endDateTime,
            User user) throws SQLException {
        return ResponseEntity.ok(this.taskConsoleAPI.calculateRunFrequency(jobAndFlowUid, taskType, startDateTime, endDateTime, user));
    }

    @GetMapping(path = "visit-tasks-by-agentuid-and-taskstatus")
    public ResponseEntity<?> visitTasksByAgentUidAndTaskStatus(
            @RequestParam(name = "agentuid") String agentUid,
            @RequestParam(name = "taskstatus", required = false) Set<String> taskStatuses) throws SQLException {
        return ResponseEntity.ok(this.taskConsoleAPI.getTasksByAgentUidAndStatus(agentUid, taskStatuses));
    }

    // startdate and enddate are primitive ints, so a missing or non-numeric value fails binding
    // before the search runs.
    @GetMapping(path = "full-text-search")
    public ResponseEntity<?> fullTextSearch(
            @RequestParam String text,
            @RequestParam(name = "startdate") int startDate,
            @RequestParam(name = "enddate") int endDate,
            User user) throws SQLException {
        return ResponseEntity.ok(this.taskConsoleAPI.fullTextSearch(text, startDate, endDate, user));
    }

    // The four placeholders line up in order with cleanType, beforeDate, busEntityUids and
    // categoryUids.
    @Auditing(action = Action.LogCleaner,
                level = Level.HIGH,
                parameterDescription = "CleanType=${p1}, BeforeDate=${p2}, BusEntityUid=${p3}, CategoryUid=${p4}")
    @Secured({"ROLE_ADMIN"})
    @GetMapping(path = "log-cleaner", produces = "text/event-stream")
    public SseEmitter logCleaner(
            @RequestParam(name = "cleantype") Integer cleanType,
            @RequestParam(name = "beforedate") String beforeDate,
            @RequestParam(name = "busentityuid", required = false) Set<String> busEntityUids,
            @RequestParam(name = "categoryuid", required = false) Set<String> categoryUids) throws SQLException {
        // Clean type 1 uses the business-entity uids and type 2 uses the category uids, and any
        // other type gets an empty set. The set not selected is ignored, so cleantype=2 with
        // busentityuid=X drops X.
        if (cleanType == 1) {
            return this.logCleanerService.newLogCleaner(cleanType, beforeDate, busEntityUids);
        } else if (cleanType == 2) {
            return this.logCleanerService.newLogCleaner(cleanType, beforeDate, categoryUids);
        } else {
            return this.logCleanerService.newLogCleaner(cleanType, beforeDate, Collections.emptySet());
        }
    }

    @Secured({"ROLE_ADMIN"})
    @DeleteMapping(path = "stop-log-cleaner/{id}")
    public ResponseEntity<?> stopLogCleaner(@PathVariable String id) {
        // Returns true after the call no matter whether a cleaner with that id existed.
        this.logCleanerService.stopLogCleaner(id);
        return ResponseEntity.ok(true);
    }

    @GetMapping(path = "visit-databse-time")
    public ResponseEntity<?> visitDatabseTime() throws SQLException {
        // The database timestamp goes through FortifyUtil.getOriginArg before it becomes the
        // response body.
        return ResponseEntity.ok(FortifyUtil.getOriginArg(this.taskConsoleAPI.getDatabaseTimestamp()));
    }

    @GetMapping(path = "visit-job-critical-path/{jobuid}")
    public ResponseEntity<?> visitJobCriticalPath(@PathVariable String jobuid) throws SQLException {
        // The job uid from the path is passed to the API as given.
        return ResponseEntity.ok(taskConsoleAPI.getJobCriticalPath(jobuid));
    }

}
