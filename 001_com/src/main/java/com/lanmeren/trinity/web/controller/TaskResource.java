/*
 * Exposes task operations over HTTP under /task-resource: each handler binds query parameters,
 * path variables or a JSON/XML body, hands them to the injected TaskAPI and wraps the result in a
 * 200 response. Read handlers look tasks up by uid, status, filters, dates or job and flow uids.
 * Write handlers, mostly PATCH, act on a set of task uids or on one job-and-flow uid with a task
 * type, and each carries an @Auditing annotation naming its action. Several write handlers also
 * receive the caller's User and the client IP read from the servlet request. One handler instead
 * returns a server-sent-event stream that registers with TaskConsoleQueueMonitorService and
 * removes itself when the stream completes.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TaskAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.GroupRunTaskDTO;
import com.lanmeren.trinity.web.model.ReRunTaskDTO;
import com.lanmeren.trinity.web.model.RunTaskDTO;
import com.lanmeren.trinity.web.sse.taskconsolequeue.TaskConsoleQueueMonitorService;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Every handler inherits the ROLE_USER requirement and the Task audit target type. Responses are
 * negotiated between JSON and XML from the Accept header unless a handler declares its own
 * produces value.
 */
@Secured({"ROLE_USER"})
@AuditingType(targetType = "Task")
@RestController
@RequestMapping(path = "/task-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class TaskResource {

    // Backend for every query and change here except the event stream; the handlers add nothing
    // beyond shaping arguments and, for some string results, HTML encoding.
    @Autowired
    private TaskAPI taskAPI;

    // Holds the open event-stream emitters; in this class only visitTasksByTaskConsoleQueue adds
    // or removes entries.
    @Autowired
    private TaskConsoleQueueMonitorService taskQueue;

    // Runs before data binding for requests handled by this controller.
    @InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        // Called with no field names, so the disallowed-field list is empty and no property is
        // blocked by name.
        binder.setDisallowedFields();
    }

    // upstreamuid is required, so a request without it is rejected with 400 before the API is
    // called.
    @GetMapping(path = "/visit-tasks-by-upstreamuid")
    public ResponseEntity<?> visitTasksByUpstreamUid(@RequestParam(name = "upstreamuid") String upstreamUid) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByUpstreamUid(upstreamUid));
    }

    // Accepting POST lets a long uid list arrive as form-encoded body parameters instead of in the
    // query string. Repeated taskuid parameters and a comma-separated value both bind into the
    // set, and duplicate uids collapse to one entry, so taskuid=a&taskuid=a reaches the API as the
    // single-element set {a}.
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/visit-tasks")
    public ResponseEntity<?> visitTasks(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasks(taskUids));
    }

    // Audited under Stop at HIGH level; ${p1} in the description template lines up with the first
    // parameter, the uid set. The caller's User goes to the API together with the uids.
    @Auditing(action = Action.Stop, level = Level.HIGH, parameterDescription = "Stop tasks [${p1}]")
    @PatchMapping(path = "/stop-tasks")
    public ResponseEntity<?> stopTasks(@RequestParam(name = "taskuid") Set<String> taskUids,
                                       User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.stopTasks(taskUids, user));
    }

    // Only jcsstatus and taskstatus are required; any other filter that is omitted reaches
    // getTasksByFilter as null, and that method decides how a missing bound or name affects the
    // search. The transaction dates stay strings, while the task dates bind to Long, so a
    // non-numeric taskdatebegin fails conversion with 400.
    @GetMapping(path = "/visit-tasks-by-filters")
    public ResponseEntity<?> visitTaskLogsByFilters(@RequestParam(name = "txdatebegin", required = false) String txdateBegin,
                                                    @RequestParam(name = "txdateend", required = false) String txdateEnd,
                                                    @RequestParam(name = "taskdatebegin", required = false) Long taskdateBegin,
                                                    @RequestParam(name = "taskdateend", required = false) Long taskdateEnd,
                                                    @RequestParam(name = "jcsstatus") Set<String> jcsStatuses,
                                                    @RequestParam(name = "taskstatus") Set<String> taskStatuses,
                                                    @RequestParam(name = "busentityname", required = false) String busEntityName,
                                                    @RequestParam(name = "categoryname", required = false) String categoryName,
                                                    @RequestParam(name = "jobname", required = false) String jobName,
                                                    @RequestParam(name = "flowname", required = false) String flowName,
                                                    @RequestParam(name = "dagname", required = false) String dagName) throws SQLException {
        // Arguments go over in declaration order. Several neighbouring parameters share a type, so
        // the compiler will not catch a swapped pair; keep this order aligned with the
        // getTasksByFilter signature when adding a filter.
        return ResponseEntity.ok(taskAPI.getTasksByFilter(txdateBegin, txdateEnd, taskdateBegin, taskdateEnd, jcsStatuses, taskStatuses, busEntityName, categoryName, jobName, flowName, dagName));
    }

    // Both flags are optional Booleans bound by their Java parameter names, so an omitted flag
    // reaches the API as null rather than false.
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/visit-tasks-by-job-and-flow-uids")
    public ResponseEntity<?> visitTasksByJobAndFlowUids(@RequestParam(name = "jobAndFlowUid") Set<String> jobAndFlowUids,
                                                        @RequestParam(required = false) Boolean excludeFutureTask,
                                                        @RequestParam(required = false) Boolean quickQuery) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByJobAndFlowUids(jobAndFlowUids,excludeFutureTask,quickQuery));
    }

    // Audited under SkipRetry at HIGH level, with the uid set embedded in the description.
    @Auditing(action = Action.SkipRetry, level = Level.HIGH, parameterDescription = "Skip retry [${p1}]")
    @PatchMapping(path = "/skip-retry")
    public ResponseEntity<?> skipRetry(@RequestParam(name = "taskuid") Set<String> taskUids,
                                       User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.skipRetry(taskUids, user));
    }

    // Audited under MoveToHistory; the uid set and the User are passed through unchanged.
    @Auditing(action = Action.MoveToHistory, level = Level.HIGH, parameterDescription = "Move tasks to history [${p1}]")
    @PatchMapping(path = "/move-tasks-to-history")
    public ResponseEntity<?> moveToHistory(@RequestParam(name = "taskuid") Set<String> taskUids, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.moveTasksToHistory(taskUids, user));
    }

    // Unlike stop, suspend or cancel, this handler and the three stream-job handlers after it take
    // no User, so only the uid set reaches the API.
    @Auditing(action = Action.TruncateStream, level = Level.HIGH, parameterDescription = "Truncate stream jobs [${p1}]")
    @PatchMapping(path = "/truncate-streamjobs")
    public ResponseEntity<?> truncateStreamJob(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException {
        return ResponseEntity.ok(taskAPI.truncateStreamJobs(taskUids));
    }

    @Auditing(action = Action.NonSyncStream, level = Level.HIGH, parameterDescription = "Non sync stream jobs [${p1}]")
    @PatchMapping(path = "/non-sync-streamjobs")
    public ResponseEntity<?> nonSyncStreamJob(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException {
        return ResponseEntity.ok(taskAPI.nonSyncStreamJobs(taskUids));
    }

    @Auditing(action = Action.SyncStream, level = Level.HIGH, parameterDescription = "Sync stream jobs [${p1}]")
    @PatchMapping(path = "/sync-streamjobs")
    public ResponseEntity<?> syncStreamJob(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException {
        return ResponseEntity.ok(taskAPI.syncStreamJobs(taskUids));
    }

    @Auditing(action = Action.SignalStream, level = Level.HIGH, parameterDescription = "Signal stream jobs [${p1}]")
    @PatchMapping(path = "/signal-streamjobs")
    public ResponseEntity<?> signalStreamJob(@RequestParam(name = "taskuid") Set<String> taskUids) throws SQLException {
        return ResponseEntity.ok(taskAPI.signalStreamJobs(taskUids));
    }

    // flowtaskuid is a single required value, not a set.
    @GetMapping(path = "/visit-tasks-by-flowtaskuid")
    public ResponseEntity<?> visitTasksByFlowTaskUid(@RequestParam(name = "flowtaskuid") String flowTaskUid) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByFlowTaskUid(flowTaskUid));
    }

    // taskdate and tasktime are required Integers; a missing or non-numeric value fails binding
    // with 400, so the API never receives null for them.
    @Auditing(action = Action.ChangeTaskDateTime, level = Level.HIGH, parameterDescription = "Change tasks date time [${p1}]")
    @PatchMapping(path = "/change-tasks-taskdatetime")
    public ResponseEntity<?> changeTasksTaskDateTime(@RequestParam(name = "taskuid") Set<String> taskUids,
                                                     @RequestParam(name = "taskdate") Integer taskDate,
                                                     @RequestParam(name = "tasktime") Integer taskTime, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changeTaskDateTime(taskUids, taskDate, taskTime, user));
    }

    // txdate stays a string and is not parsed here; any format check belongs to changeTxDate.
    @Auditing(action = Action.ChangeTXDate, level = Level.HIGH, parameterDescription = "Change tasks txdate [${p1}]")
    @PatchMapping(path = "/change-tasks-txdate")
    public ResponseEntity<?> changeTasksTxDate(@RequestParam(name = "taskuid") Set<String> taskUids,
                                               @RequestParam(name = "txdate") String txDate, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changeTxDate(taskUids, txDate, user));
    }

    // Both window bounds are required Integers, and the order of begin and end is left to
    // changeTimeWindow. The path-variable variant further down applies the same change by
    // job-and-flow uid.
    @Auditing(action = Action.ChangeTimeWindow, level = Level.HIGH, parameterDescription = "Change tasks timewindow [${p1}]")
    @PatchMapping(path = "/change-tasks-timewindow")
    public ResponseEntity<?> changeTasksTimeWindow(@RequestParam(name = "taskuid") Set<String> taskUids,
                                                   @RequestParam(name = "timewindowbegin") Integer timeWindowBegin,
                                                   @RequestParam(name = "timewindowend") Integer timeWindowEnd, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changeTimeWindow(taskUids, timeWindowBegin, timeWindowEnd, user));
    }

    // Applies one priority to every uid in the set. The overload further down targets a
    // job-and-flow uid and task type instead.
    @Auditing(action = Action.ChangePriority, level = Level.HIGH, parameterDescription = "Change tasks priority [${p1}]")
    @PatchMapping(path = "/change-tasks-priority")
    public ResponseEntity<?> changeTasksPriority(@RequestParam(name = "taskuid") Set<String> taskUids,
                                                 @RequestParam(name = "priority") Integer priority,
                                                 User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changePriority(taskUids, priority, user));
    }

    // updatetxdate is required, so the Boolean is never null here. Like suspend and cancel, this
    // handler also passes the client IP, resolved from the servlet request by RequestUtil.getIP.
    @Auditing(action = Action.ChangeToSuccess, level = Level.HIGH, parameterDescription = "Change tasks to success [${p1}]")
    @PatchMapping(path = "/change-tasks-to-success")
    public ResponseEntity<?> changeTasksToSuccess(@RequestParam(name = "taskuid") Set<String> taskUids,
                                                  @RequestParam(name = "updatetxdate") Boolean updateTxDate, User user,
                                                  HttpServletRequest request) throws Exception {
        return ResponseEntity.ok(taskAPI.changeToSuccess(taskUids, updateTxDate, user, RequestUtil.getIP(request)));
    }

    // Resume passes only the uids and the User, with no client IP.
    @Auditing(action = Action.Resume, level = Level.HIGH, parameterDescription = "Resume tasks [${p1}]")
    @PatchMapping(path = "/resume-tasks")
    public ResponseEntity<?> resumeTasks(@RequestParam(name = "taskuid") Set<String> taskUids, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.resumeTasks(taskUids, user));
    }

    @Auditing(action = Action.Suspend, level = Level.HIGH, parameterDescription = "Suspend tasks [${p1}]")
    @PatchMapping(path = "/suspend-tasks")
    public ResponseEntity<?> suspendTasks(@RequestParam(name = "taskuid") Set<String> taskUids, User user,
                                          HttpServletRequest request) throws Exception {
        return ResponseEntity.ok(taskAPI.suspendTasks(taskUids, user, RequestUtil.getIP(request)));
    }

    @Auditing(action = Action.Cancel, level = Level.HIGH, parameterDescription = "Cancel tasks [${p1}]")
    @PatchMapping(path = "/cancel-tasks")
    public ResponseEntity<?> cancelTasks(@RequestParam(name = "taskuid") Set<String> taskUids, User user,
                                         HttpServletRequest request) throws Exception {
        return ResponseEntity.ok(taskAPI.cancelTasks(taskUids, user, RequestUtil.getIP(request)));
    }

    // The description is built in two layers: the ${p1.jobandflowuid} and ${p1.tasktype}
    // placeholders read fields of the request body, and the outer #{...} expression passes them to
    // getJobAndFlowDescByTaskType. The path has no leading slash but still resolves to
    // /task-resource/run-task. A body that is neither JSON nor XML is rejected with 415.
    @Auditing(action = Action.Run, level = Level.HIGH, parameterDescription = "Run task [#{getJobAndFlowDescByTaskType('${p1.jobandflowuid}', '${p1.tasktype}')}]")
    @PostMapping(path = "run-task", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> runTask(@RequestBody RunTaskDTO runTaskDto, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.runTask(runTaskDto, user));
    }

    // Batch form of runTask: the whole list goes to the API in one call, and the description
    // embeds ${p1}, the list itself, rather than one description per item.
    @Auditing(action = Action.BatchRun, level = Level.HIGH, parameterDescription = "Run tasks [${p1}]")
    @PostMapping(path = "run-tasks", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> runTasks(@RequestBody List<RunTaskDTO> runTaskDtos, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.runTasks(runTaskDtos, user));
    }

    /**
     * Run tasks
     *
     * @deprecated
     */
    @Deprecated
    @Auditing(action = Action.RunGroup, level = Level.HIGH, parameterDescription = "Run tasks [${p1}]")
    @PostMapping(path = "/grouprun-task", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> groupRunTask(@RequestBody List<GroupRunTaskDTO> grouprunTaskDto, User user) throws Exception {
        // The list of group DTOs is handed to groupRunTask unchanged.
        return ResponseEntity.ok(taskAPI.groupRunTask(grouprunTaskDto, user));
    }

    // Batch rerun; the API result is returned as is, while the single-task form below HTML-encodes
    // its string result.
    @Auditing(action = Action.BatchRerun, level = Level.HIGH, parameterDescription = "Rerun tasks [${p1}]")
    @PostMapping(path = "/rerun-tasks", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> reRunTasks(@RequestBody List<ReRunTaskDTO> reRunTaskDtos, User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.reRunTasks(reRunTaskDtos, user));
    }

    @Auditing(action = Action.Rerun, level = Level.HIGH, parameterDescription = "Rerun task [${p1.taskuid}]")
    @PostMapping(path = "/rerun-task", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<?> reRunTask(@RequestBody ReRunTaskDTO reRunTaskDto, User user) throws SQLException {
        // The API result is a String here. Encode.forHtml escapes characters such as < and &, so a
        // result of a<b comes back as a&lt;b.
        return ResponseEntity.ok(Encode.forHtml(taskAPI.reRunTask(reRunTaskDto, user)));
    }

    // Serves GET as well as DELETE for one uid taken from the path; the audit records that uid as
    // parameterUid instead of in a description.
    @Auditing(action = Action.Cancel, level = Level.HIGH, parameterUid = "${p1}")
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.DELETE}, path = "/cancel-task-by-taskuid/{taskUid}")
    public ResponseEntity<?> cancelTaskByTaskUid(@PathVariable String taskUid, User user,
                                                 HttpServletRequest request) throws Exception {
        // cancelTasks takes a set, so the lone uid is wrapped in a one-element set to reuse the
        // batch path.
        Set<String> taskUidSet = new HashSet<>();
        taskUidSet.add(taskUid);
        // The value cancelTasks returns is discarded.
        taskAPI.cancelTasks(taskUidSet, user, RequestUtil.getIP(request));
        // The response echoes the requested uid, HTML-encoded, rather than the outcome of the
        // cancel.
        return ResponseEntity.ok(Encode.forHtml(taskUid));
    }

    // Single-uid stop by GET; it calls stopTask rather than stopTasks and HTML-encodes the
    // returned string.
    @Auditing(action = Action.Stop, level = Level.HIGH, parameterUid = "${p1}")
    @GetMapping(path = "/stop-task-by-taskuid/{taskUid}")
    public ResponseEntity<?> stopTaskByTaskUid(@PathVariable String taskUid, User user) throws SQLException {
        return ResponseEntity.ok(Encode.forHtml(taskAPI.stopTask(taskUid, user)));
    }

    // No encoding is applied to this read result, unlike the string-returning write handlers.
    @GetMapping(path = "/visit-task-by-taskuid/{taskUid}")
    public ResponseEntity<?> getTaskByTaskUid(@PathVariable String taskUid) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTaskByTaskUid(taskUid));
    }

    // limit is optional and reaches the API as null when absent, leaving any default row count to
    // getTasksByJobOrFlowUid.
    @GetMapping(path = "/visit-tasks-by-job-or-flow-uid/{jobOrFlowUid}")
    public ResponseEntity<?> visitTasksByJobOrFlowUid(@PathVariable String jobOrFlowUid,
                                                      @RequestParam(name = "limit", required = false) Integer limit) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByJobOrFlowUid(jobOrFlowUid, limit));
    }

    // The status comes from the path as a single string; the set-based lookup is
    // visitTasksByTaskStatuses.
    @GetMapping(path = "/visit-tasks-by-task-status/{taskStatus}")
    public ResponseEntity<?> visitTasksByTaskStatus(@PathVariable String taskStatus) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByTaskStatus(taskStatus));
    }

    // Both times arrive as raw path segments, so a value containing '/' would split the segment
    // and fail to match this route. Parsing the times is left to the API.
    @GetMapping(path = "/visit-tasks-by-task-status-and-exetime/{taskStatus}/{startDateTime}/{endDateTime}")
    public ResponseEntity<?> visitTasksByTaskStatusAndExeTime(@PathVariable("taskStatus") String taskstatus,
                                                              @PathVariable("startDateTime") String startDateTime,
                                                              @PathVariable("endDateTime") String endDateTime) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByTaskStatusAndExeTime(taskstatus, startDateTime, endDateTime));
    }

    // Same shape as the previous handler, but it delegates to getTasksByTaskStatusAndTaskTime.
    @GetMapping(path = "/visit-tasks-by-task-status-and-tasktime/{taskStatus}/{startDateTime}/{endDateTime}")
    public ResponseEntity<?> visitTasksByTaskStatusAndTaskTime(@PathVariable("taskStatus") String taskStatus,
                                                               @PathVariable("startDateTime") String startDateTime,
                                                               @PathVariable("endDateTime") String endDateTime) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByTaskStatusAndTaskTime(taskStatus, startDateTime, endDateTime));
    }

    // Two path segments select this overload, while a single segment under /visit-task-status
    // selects the taskUid overload below. That is how both can share a method name.
    @GetMapping(path = "/visit-task-status/{jobOrFlowUid}/{taskType}")
    public ResponseEntity<?> visitTaskStatus(@PathVariable("jobOrFlowUid") String jobOrFlowUid,
                                             @PathVariable("taskType") String taskType) throws SQLException {
        // The status result passes through FortifyUtil.getOriginArg before it is wrapped, as the
        // count handler at the end of the class does.
        return ResponseEntity.ok(FortifyUtil.getOriginArg(taskAPI.getTaskStatus(jobOrFlowUid, taskType)));
    }

    @GetMapping(path = "/visit-task-status/{taskUid}")
    public ResponseEntity<?> visitTaskStatus(@PathVariable String taskUid) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTaskStatus(taskUid));
    }

    // The audit takes ${p1}, the job-and-flow uid, as the uid and builds its description from both
    // path variables through getJobAndFlowDescByTaskType. The returned string is HTML-encoded.
    @Auditing(action = Action.ClearStatus, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobAndFlowDescByTaskType('${p1}', '${p2}')}")
    @GetMapping(path = "/clear-task-status/{jobAndFlowUid}/{taskType}")
    public ResponseEntity<?> clearTaskStatus(@PathVariable("jobAndFlowUid") String jobAndFlowUid, @PathVariable("taskType") String taskType, User user) throws SQLException {
        return ResponseEntity.ok(Encode.forHtml(taskAPI.clearStatus(jobAndFlowUid, taskType, user)));
    }

    // Targets tasks by job-and-flow uid and task type instead of a uid set, calling the
    // four-argument changePriority overload. It shares the /change-tasks-priority prefix with the
    // set-based handler and is told apart from it by the two extra path segments.
    @Auditing(action = Action.ChangePriority, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobAndFlowDescByTaskType('${p1}', '${p2}')}")
    @PatchMapping(path = "/change-tasks-priority/{jobAndFlowUid}/{taskType}")
    public ResponseEntity<?> changeTasksPriorityByJobAndFlowUid(@PathVariable("jobAndFlowUid") String jobAndFlowUid,
                                                                @PathVariable("taskType") String taskType,
                                                                @RequestParam(name = "priority") Integer priority,
                                                                User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changePriority(jobAndFlowUid, taskType, priority, user));
    }

    // Job-and-flow counterpart of changeTasksTimeWindow, told apart by its two extra path segments
    // and passing both required bounds to the five-argument changeTimeWindow overload.
    @Auditing(action = Action.ChangeTimeWindow, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobAndFlowDescByTaskType('${p1}', '${p2}')}")
    @PatchMapping(path = "/change-tasks-timewindow/{jobAndFlowUid}/{taskType}")
    public ResponseEntity<?> changeTasksTimeWindowByJobAndFlowUid(@PathVariable("jobAndFlowUid") String jobAndFlowUid,
                                                                  @PathVariable("taskType") String taskType,
                                                                  @RequestParam(name = "timewindowbegin") Integer timeWindowBegin,
                                                                  @RequestParam(name = "timewindowend") Integer timeWindowEnd,
                                                                  User user) throws SQLException {
        return ResponseEntity.ok(taskAPI.changeTimeWindow(jobAndFlowUid, taskType, timeWindowBegin, timeWindowEnd, user));
    }

    // Confirms one task from the path and HTML-encodes the string the API returns.
    @Auditing(action = Action.Confirm, level = Level.HIGH, parameterUid = "${p1}")
    @PatchMapping(path = "/confirm-task/{taskUid}")
    public ResponseEntity<?> confirmTask(@PathVariable("taskUid") String taskUid, User user) throws SQLException {
        return ResponseEntity.ok(Encode.forHtml(taskAPI.confirmTask(taskUid, user)));
    }

    // Takes no parameters; the API alone decides which tasks need confirmation.
    @GetMapping(path = "/visit-need-confirmation-tasks")
    public ResponseEntity<?> visitNeedConfirmTasks() throws SQLException {
        return ResponseEntity.ok(taskAPI.getNeedConfirmationTasks());
    }

    // produces overrides the class-level JSON/XML list, so this handler answers only clients that
    // accept text/event-stream.
    @GetMapping(path = "/visit-tasks-by-taskconsolequeue", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter visitTasksByTaskConsoleQueue() throws SQLException {
        // Created without a timeout argument, so the async request timeout configured for Spring
        // MVC applies.
        SseEmitter emitter = new SseEmitter();

        // Registered before the method returns, so events the monitor service sends can reach this
        // client as soon as the stream opens.
        taskQueue.addEmitter(emitter);
        // Removes the emitter once the async request completes, so the service stops holding a
        // finished stream.
        emitter.onCompletion(() -> taskQueue.removeEmitter(emitter));

        // Returning the emitter keeps the response open, and Spring writes each event as the
        // service sends it.
        return emitter;
    }

    // Repeated or comma-separated taskstatus values bind into one set, and duplicates collapse.
    @GetMapping(path = "/visit-tasks-by-task-statuses")
    public ResponseEntity<?> visitTasksByTaskStatuses(@RequestParam(name = "taskstatus") Set<String> taskStatuses) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByTaskStatuses(taskStatuses));
    }

    // Combines the status set with a required taskdate and tasktime, both Integers, so a
    // non-numeric value fails with 400.
    @GetMapping(path = "/visit-tasks-by-task-statuses-and-task-date-time")
    public ResponseEntity<?> visitTasksByTaskStatusesAndTaskDateTime(@RequestParam(name = "taskstatus") Set<String> taskStatuses,
                                                                     @RequestParam(name = "taskdate") Integer taskDate,
                                                                     @RequestParam(name = "tasktime") Integer taskTime) throws SQLException {
        return ResponseEntity.ok(taskAPI.getTasksByTaskStatusesAndTaskDateTime(taskStatuses, taskDate, taskTime));
    }
    
    // Takes a single status string rather than a set; the count passes through
    // FortifyUtil.getOriginArg, like the job-or-flow status handler.
    @GetMapping(path = "/visit-task-count-by-task-status")
    public ResponseEntity<?> visitTaskCountByTaskStatuses(@RequestParam(name = "taskstatus") String taskStatus) throws SQLException {
        return ResponseEntity.ok(FortifyUtil.getOriginArg(taskAPI.getTaskCountByTaskStatus(taskStatus)));
    }
}
