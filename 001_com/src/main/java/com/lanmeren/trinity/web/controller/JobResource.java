/*
 * Exposes job operations over HTTP as a Spring REST controller under /job-resource. Each handler
 * binds path variables, request parameters or a JSON/XML body and passes them straight to the
 * injected JobAPI, and the API's result becomes a 200 response. The handlers share no state
 * besides that JobAPI field, so calls need no particular order. Mutating handlers carry @Auditing
 * annotations whose placeholders read the handler's parameters or result, and several wrap string
 * results with the OWASP HTML encoder. A few handlers add logic of their own: looping over link
 * requests, parsing flexible date strings, building an Excel attachment and joining step uids.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DuplicateJobDTO;
import com.lanmeren.trinity.web.model.JobAlertDTO;
import com.lanmeren.trinity.web.model.JobCopyDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobExecutionDTO;
import com.lanmeren.trinity.web.model.JobNoteDTO;
import com.lanmeren.trinity.web.model.MakeLinkJobDTO;
import com.lanmeren.trinity.web.model.StepStatisticDataDTO;
import com.lanmeren.trinity.web.model.SwapJobStepDTO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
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

@RestController
@RequestMapping(path = "/job-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
@Secured({ "ROLE_USER" })
@AuditingType(targetType = "Job")
public class JobResource {

	// The single collaborator for every endpoint. Nothing is cached in the controller, so each
	// request reads and writes through this API.
	@Autowired
	private JobAPI jobAPI;
	
	// Runs for each binder created for this controller's handlers. setDisallowedFields is called
	// with no names, which leaves the disallowed list empty, so binding here blocks no field.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        binder.setDisallowedFields();
    }
	
	// The visit-jobs-by-* lookups below each take one uid from the path and return whatever the
	// matching JobAPI query yields. An SQLException from the query propagates to the framework
	// rather than being turned into a response here.
	@GetMapping(path = "/visit-jobs-by-entity/{entityUid}")
	public ResponseEntity<?> visitJobsByEntity(@PathVariable String entityUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByEntity(entityUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-agent/{agentUid}")
	public ResponseEntity<?> visitJobsByAgent(@PathVariable String agentUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByAgentUid(agentUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-filesource/{fileSourceUid}")
	public ResponseEntity<?> visitJobsByFileSource(@PathVariable String fileSourceUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByFileSourceUid(fileSourceUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-connection/{connectionUid}")
	public ResponseEntity<?> visitJobsByConnection(@PathVariable String connectionUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByConnectionUid(connectionUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-domain/{domainUid}")
	public ResponseEntity<?> visitJobsByDomain(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByDomainUid(domainUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-frequency/{frequencyUid}")
	public ResponseEntity<?> visitJobsByFrequency(@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByFrequencyUid(frequencyUid));
	}
	
	// The -and-alias variants take the same uid as the plain lookups above but call separate
	// JobAPI queries, so changing one leaves its counterpart as it is.
	@GetMapping(path = "/visit-jobs-by-agent-and-alias/{agentUid}")
	public ResponseEntity<?> visitJobsByAgentAndAlias(@PathVariable String agentUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByAgentUidAndAlias(agentUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-filesource-and-alias/{fileSourceUid}")
	public ResponseEntity<?> visitJobsByFileSourceAndAlias(@PathVariable String fileSourceUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByFileSourceUidAndAlias(fileSourceUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-connection-and-alias/{connectionUid}")
	public ResponseEntity<?> visitJobsByConnectionAndAlias(@PathVariable String connectionUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByConnectionUidAndAlias(connectionUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-domain-and-alias/{domainUid}")
	public ResponseEntity<?> visitJobsByDomainAndAlias(@PathVariable String domainUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByDomainUidAndAlias(domainUid));
	}
	
	@GetMapping(path = "/visit-jobs-by-frequency-and-alias/{frequencyUid}")
	public ResponseEntity<?> visitJobsByFrequencyAndAlias(@PathVariable String frequencyUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByFrequencyUidAndAlias(frequencyUid));
	}
	
	// Single-link form: the three request parameters map to makeLink's arguments in order, and the
	// body is the string makeLink returns.
	@PostMapping(path = "/make-link-job")
	public ResponseEntity<?> makeLinkJob(@RequestParam(name = "jobuid") String jobUid,
			@RequestParam(name = "categoryuid") String categoryUid, @RequestParam(name = "jobname") String jobName)
			throws SQLException {
		return ResponseEntity.ok(makeLink(jobUid, categoryUid, jobName));
	}
	
	// Items are linked one at a time in list order. An SQLException from any item ends the loop
	// and propagates, so later items are not attempted, and the fixed success text is returned
	// only when every item went through. An empty list makes no calls and still returns the
	// success text.
	@PostMapping(path = "/make-link-jobs")
	public ResponseEntity<?> makeLinkJobs(@RequestBody List<MakeLinkJobDTO> jobDtos) throws SQLException {
		for (MakeLinkJobDTO dto : jobDtos) {
			makeLink(dto.getJobuid(), dto.getTargetcategoryuid(), dto.getNewjobname());
		}
		return ResponseEntity.ok("Make Link Job Success");
	}
	
	// Shared by both link endpoints. Its audit expressions use ${r}, which here is the plain
	// string from jobAPI.makeLinkJob, unlike handlers whose result placeholder reads
	// ${r.getBody()} from a ResponseEntity.
	@Auditing(action = Action.MakeLinkJob, level = Level.HIGH, parameterUid = "${r}, ${p1}", parameterDescription = "[#{getJobDesc('${r}')}] Link from [#{getJobDesc('${p1}')}]")
	public String makeLink(String jobUid, String categoryUid, String jobName) throws SQLException {
		return jobAPI.makeLinkJob(jobUid, categoryUid, jobName);
	}
	
	// Returns the uids from getReferencedJobDAGUids for the given job. This lookup and the flow
	// variant below are read-only and carry no audit annotation.
	@GetMapping(path = "/find-referenced-jobdaguids")
	public ResponseEntity<?> findReferencedJobDAGUids(@RequestParam(name = "jobuid") String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getReferencedJobDAGUids(jobUid));
	}
	
	@GetMapping(path = "/find-referenced-jobflowuids")
	public ResponseEntity<?> findReferencedJobFlowUids(@RequestParam(name = "jobuid") String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getReferencedJobFlowUids(jobUid));
	}
	
	// versionid binds to a Short, so a value outside -32768..32767, such as 40000, fails
	// conversion and the method is never entered. The client IP from RequestUtil and the resolved
	// user go to the API along with the optional comment, which is null when omitted.
	@Auditing(action = Action.Restore, level= Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobDesc('${p1}')}] Restore from version [${p2}]")
	@PostMapping(path = "/restore-job/{jobUid}")
	public ResponseEntity<?> restoreJob(@PathVariable("jobUid") String jobUid,
			@RequestParam(name = "versionid") Short versionId, @RequestParam(name = "categoryuid") String categoryUid,
			@RequestParam(name = "newjobname") String newJobname,
			@RequestParam(name = "comment", required = false) String comment, HttpServletRequest request,
			User user) throws Exception {
		return ResponseEntity.ok(jobAPI.restoreJob(jobUid, versionId, categoryUid, newJobname, RequestUtil.getIP(request), user,
				comment));
	}
	
	// Unlike restore, rollback takes no target category or new name, and it requires a docheckin
	// flag. The argument order passed to rollbackJob differs from restoreJob, with the IP and user
	// last.
	@Auditing(action = Action.Rollback, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobDesc('${p1}')}] Rollback to version [${p2}]")
	@PostMapping(path = "/rollback-job/{jobUid}")
	public ResponseEntity<?> rollbackJob(@PathVariable("jobUid") String jobUid,
			@RequestParam(name = "versionid") Short versionId, @RequestParam(name = "docheckin") Boolean doCheckIn,
			@RequestParam(name = "comment", required = false) String comment, HttpServletRequest request,
			User user) throws Exception {
		return ResponseEntity.ok(jobAPI.rollbackJob(jobUid, versionId, doCheckIn, comment,
				RequestUtil.getIP(request), user));
	}
	
	// Only this handler and removeJob set quickEvaluate = true and use a ${q1} placeholder in the
	// description, so keep the flag and the placeholder together when editing either annotation.
	// The string from moveJob is HTML-encoded before it is returned, so characters such as < and &
	// reach the client as entities.
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobDesc('${q1}')}] Move to [#{getJobDesc('${p1}')}]", quickEvaluate = true)
	@PatchMapping(path = "move-job/{jobUid}")
	public ResponseEntity<?> moveJobByJobUid(@PathVariable String jobUid,
			@RequestParam(name = "jobname") String jobName, @RequestParam(name = "description") String description,
			@RequestParam(name = "categoryuid") String categoryUid, User user) throws SQLException {
		return ResponseEntity.ok(
				Encode.forHtml(jobAPI.moveJob(jobUid, jobName, description, categoryUid, user)));
	}

	// activate is a required query parameter bound to Boolean. The result string is HTML-encoded
	// as in moveJobByJobUid.
	@Auditing(action = Action.ChangeActivate, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PatchMapping(path = "change-job-activate/{jobUid}")
	public ResponseEntity<?> changeJobActivateByJobUid(@PathVariable String jobUid, @RequestParam Boolean activate,
			User user) throws SQLException {
		return ResponseEntity.ok(
				Encode.forHtml(jobAPI.changeJobActivate(jobUid, activate, user)));
	}

	// Both path segments are required. suffix is forwarded unchanged to the API, and the string
	// result is HTML-encoded.
	@Auditing(action = Action.ChangeActivate, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Change steps to inactivate [#{getJobDesc('${p1}')}]")
	@GetMapping(path = "change-steps-inactivate/{jobUid}/{suffix}")
	public ResponseEntity<?> changeStepsInActivateByJobUid(@PathVariable String jobUid,
			@PathVariable String suffix) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.changeStepsInActivateByJobUid(jobUid, suffix)));
	}

	// comment is required here, unlike check-in where it is optional. The caller's IP and user are
	// passed along with the check-out.
	@Auditing(action = Action.CheckOut, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "checkout-job-by-jobuid/{jobUid}")
	public ResponseEntity<?> checkOutJobByUid(@PathVariable String jobUid, @RequestParam String comment,
			HttpServletRequest request, User user) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.checkOutJob(jobUid, comment, RequestUtil.getIP(request), user)));
	}

	// jobUid is the second parameter here, after the request, so the audit placeholders read
	// ${p2}, while endpoints with jobUid first use ${p1}; reordering the parameters means changing
	// the placeholders too. The user uid, not the User object, is passed to the API, and the
	// result goes through getOriginArg rather than the HTML encoder.
	@Auditing(action = Action.CheckIn, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "#{getJobDesc('${p2}')}")
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "checkin-job-by-jobuid/{jobUid}")
	public ResponseEntity<?> checkInJobByUid(HttpServletRequest request, @PathVariable String jobUid,
			@RequestParam(required = false) String comment, User user) throws Exception {
		return ResponseEntity.ok(FortifyUtil.getOriginArg(jobAPI
				.checkInJobByUid(RequestUtil.getIP(request), user.getUseruid(), jobUid, comment)));
	}
	
	// Returns every job, with no filtering or paging in this layer.
	@GetMapping(path = "/visit-all-jobs")
	public ResponseEntity<?> visitAllJobs() throws SQLException {
		return ResponseEntity.ok(jobAPI.getAllJobs());
	}

	// Accepts a JSON or XML body. The audit placeholders read the jobuid property of that body,
	// the second parameter, instead of a path variable.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p2.jobuid}", parameterDescription = "#{getJobDesc('${p2.jobuid}')}")
	@PostMapping(path = "/create-job", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJob(HttpServletRequest request, @RequestBody JobDTO jobDto, User user) throws Exception {
		return ResponseEntity.ok(jobAPI.createJob(RequestUtil.getIP(request), user.getUseruid(), jobDto));
	}

	// The path jobUid and the body are passed separately, and the returned string is HTML-encoded.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/edit-job/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJob(@PathVariable String jobUid, @RequestBody JobDTO jobDto) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.editJob(jobUid, jobDto)));
	}

	// The Java parameter name frequencyuid differs in case from the path variable frequencyUid,
	// which is why the variable name is given explicitly in @PathVariable.
	@Auditing(action = Action.ChangeFrequency, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@GetMapping(path = "/edit-job-frequency/{jobUid}/{frequencyUid}")
	public ResponseEntity<?> editJobFrequency(@PathVariable("jobUid") String jobUid,
			@PathVariable("frequencyUid") String frequencyuid) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.editJobFrequency(jobUid, frequencyuid)));
	}

	// priority binds to Integer, so a non-numeric segment such as abc fails conversion before the
	// method runs. The string result is HTML-encoded.
	@Auditing(action = Action.ChangePriority, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@GetMapping(path = "/edit-job-priority/{jobUid}/{priority}")
	public ResponseEntity<?> editJobPriority(@PathVariable("jobUid") String jobUid, @PathVariable("priority") Integer priority)
			throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.editJobPriority(jobUid, priority)));
	}

	// The result is returned without HTML encoding, unlike move and activate.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-job/{jobUid}")
	public ResponseEntity<?> removeJob(@PathVariable String jobUid, User user) throws SQLException {
		return ResponseEntity.ok(jobAPI.removeJob(jobUid, user));
	}
	
	// Shares Action.Delete with removeJob. The audit description is prefixed with Delete all steps
	// to tell the two apart, and no user is passed to the API here.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Delete all steps [#{getJobDesc('${p1}')}]")
	@GetMapping(path = "/remove-all-jobsteps-under-the-job/{jobUid}")
	public ResponseEntity<?> removeAllJobStepsUnderTheJob(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.removeAllJobStepsUnderTheJob(jobUid));
	}

	// This copyJob and the duplicate-job-with-step handler share a name but differ in path and
	// parameters, so Spring maps them separately. This one's audit records only a description
	// built from the body.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterDescription = "${p1}")
	@PostMapping(path = "/copy-job", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyJob(@RequestBody JobCopyDTO copyDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.copyJob(copyDto));
	}

	// jobuid may be repeated or comma-separated. It binds to a Set, so duplicate uids collapse and
	// the API sees each uid once. Both GET and POST reach this handler.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST}, path = "/visit-jobs-by-jobuids")
	public ResponseEntity<?> visitJobsByJobUids(@RequestParam(name = "jobuid") Set<String> jobUids) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByJobUids(jobUids));
	}

	@GetMapping(path = "/visit-job-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobByJobUid(jobUid));
	}

	// The three path segments identify a job by entity, category and job name, passed to the API
	// in that order.
	@GetMapping(path = "/visit-job-by-jobname/{entityName}/{categoryName}/{jobName}")
	public ResponseEntity<?> visitJobByJobName(@PathVariable("entityName") String entityName, @PathVariable("categoryName") String categoryName,
			@PathVariable("jobName") String jobName) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobByJobName(entityName, categoryName, jobName));
	}

	@GetMapping(path = "/visit-jobs-by-jobname/{jobName}")
	public ResponseEntity<?> visitJobsByJobName(@PathVariable String jobName) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByJobName(jobName));
	}

	// activate stays a String path segment and is forwarded as is, with no conversion here.
	@GetMapping(path = "/visit-all-steps-by-jobuid/{jobUid}/{activate}")
	public ResponseEntity<?> visitAllStepsByJobUid(@PathVariable("jobUid") String jobUid, @PathVariable("activate") String activate)
			throws SQLException {
		return ResponseEntity.ok(jobAPI.getAllStepsByJobUid(jobUid, activate));
	}

	@GetMapping(path = "/visit-jobs-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitJobsByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsByCategory(categoryUid));
	}

	@GetMapping(path = "/visit-jobs-with-version-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitJobsWithVersionByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobsWithVersionByCategory(categoryUid));
	}

	// Executions, notes and alerts each follow the same add, update, set and visit pattern below,
	// with the audit target type overridden per group. Add and update here describe the entry with
	// getJobExecutionDesc, while set-job-execution uses getJobDesc.
	@Auditing(targetType = "JobExecution", action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobExecutionDesc('${p1}')}")
	@PostMapping(path = "/add-job-execution/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addJobExecution(@PathVariable String jobUid, @RequestBody JobExecutionDTO exeDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.addJobExecution(jobUid, exeDto));
	}

	@Auditing(targetType = "JobExecution", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobExecutionDesc('${p1}')}")
	@PostMapping(path = "/update-job-execution/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> updateJobExecution(@PathVariable String jobUid, @RequestBody JobExecutionDTO exeDto)
			throws SQLException {
		return ResponseEntity.ok(jobAPI.updateJobExecution(jobUid, exeDto));
	}

	@Auditing(targetType = "JobExecution", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/set-job-execution/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setJobExecution(@PathVariable String jobUid, @RequestBody JobExecutionDTO exeDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.setJobExecution(jobUid, exeDto));
	}

	// Read-only counterpart of the execution handlers above, with no audit annotation.
	@GetMapping(path = "/visit-job-execution-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobExecutionByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobExecutionByJobUid(jobUid));
	}

	// Note handlers mirror the execution group: add, update and set each take the path uid plus a
	// JobNoteDTO body and are audited as JobNote with the job's description.
	@Auditing(targetType = "JobNote", action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/add-job-note/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addJobNote(@PathVariable String jobUid, @RequestBody JobNoteDTO noteDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.addJobNote(jobUid, noteDto));
	}

	@Auditing(targetType = "JobNote", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/update-job-note/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> updateJobNote(@PathVariable String jobUid, @RequestBody JobNoteDTO noteDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.updateJobNote(jobUid, noteDto));
	}

	@Auditing(targetType = "JobNote", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/set-job-note/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setJobNote(@PathVariable String jobUid, @RequestBody JobNoteDTO noteDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.setJobNote(jobUid, noteDto));
	}

	@GetMapping(path = "/visit-job-note-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobNoteByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobNoteByJobUid(jobUid));
	}

	// Alert handlers follow the same shape with JobAlertDTO and target type JobAlert. The read
	// endpoint after them returns the job's alert without auditing.
	@Auditing(targetType = "JobAlert", action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/add-job-alert/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addJobAlert(@PathVariable String jobUid, @RequestBody JobAlertDTO alertDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.addJobAlert(jobUid, alertDto));
	}

	@Auditing(targetType = "JobAlert", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/update-job-alert/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> updateJobAlert(@PathVariable String jobUid, @RequestBody JobAlertDTO alertDto)
			throws SQLException {
		return ResponseEntity.ok(jobAPI.updateJobAlert(jobUid, alertDto));
	}

	@Auditing(targetType = "JobAlert", action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@PostMapping(path = "/set-job-alert/{jobUid}", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> setJobAlert(@PathVariable String jobUid, @RequestBody JobAlertDTO alertDto) throws SQLException {
		return ResponseEntity.ok(jobAPI.setJobAlert(jobUid, alertDto));
	}

	@GetMapping(path = "/visit-job-alert-by-jobuid/{jobUid}")
	public ResponseEntity<?> visitJobAlertByJobUid(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobAlertByJobUid(jobUid));
	}

	// The user is passed with the uid, and the returned string is HTML-encoded.
	@Auditing(action = Action.ReleaseLock, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@GetMapping(path = "/release-lock-job-by-jobuid/{jobUid}")
	public ResponseEntity<?> releaseLockJobByUid(@PathVariable String jobUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.releaseLockJobByUid(jobUid, user)));
	}

	// Same shape as releaseLockJobByUid, but it calls the force variant and is audited as
	// ForceReleaseLock.
	@Auditing(action = Action.ForceReleaseLock, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getJobDesc('${p1}')}")
	@GetMapping(path = "/force-release-lock-job-by-jobuid/{jobUid}")
	public ResponseEntity<?> forceReleaseLockJobByUid(@PathVariable String jobUid, User user) throws SQLException {
		return ResponseEntity.ok(Encode.forHtml(jobAPI.forceRealeaseLockJobByUid(jobUid, user)));
	}

	// Each bound is resolved in turn: first as milliseconds since the epoch, then with pattern[1],
	// then with the date-only pattern[2]. When all three fail, the last ParseException is wrapped
	// in JCSRuntimeException. Both bounds are then written with pattern[0], so the API receives
	// strings in that form whatever the client sent.
	@GetMapping(path = "/visit-jobs-by-checkintime/{startDateTime}/{endDateTime}")
	public ResponseEntity<?> visitJobsByCheckInTime(@PathVariable("startDateTime") String startDateTime,
			@PathVariable("endDateTime") String endDateTime) throws SQLException {
		// pattern[0] is the output form. pattern[1] and pattern[2] are the input forms tried after
		// the numeric attempt fails.
		final String[] pattern = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddHH:mm:ss", "yyyy-MM-dd" };
		// One formatter serves both parsing and output, so its pattern must be set before each
		// stage. It is local to the call, so concurrent requests do not share it.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern[1]);

		Date start;
		try {
			// A digit string such as 1000 becomes a Date 1000 ms after the epoch. Anything
			// Long.parseLong rejects falls through to pattern parsing.
			start = new Date(Long.parseLong(startDateTime));
		} catch (NumberFormatException e) {
			try {
				start = formatter.parse(startDateTime);
			} catch (ParseException e1) {
				// DateFormat.parse(String) need not consume the whole text, so the date-only
				// pattern accepts any input that begins with a date and drops what follows.
				formatter.applyPattern(pattern[2]);
				try {
					start = formatter.parse(startDateTime);
				} catch (ParseException e2) {
					throw new JCSRuntimeException(e2);
				}
			}
		}

		Date end;
		try {
			end = new Date(Long.parseLong(endDateTime));
		} catch (NumberFormatException e) {
			// Parsing the start may have switched the formatter to pattern[2]. Without this reset,
			// the end bound would skip the pattern[1] attempt and could lose its time of day.
			formatter.applyPattern(pattern[1]);
			try {
				end = formatter.parse(endDateTime);
			} catch (ParseException e1) {
				formatter.applyPattern(pattern[2]);
				try {
					end = formatter.parse(endDateTime);
				} catch (ParseException e2) {
					throw new JCSRuntimeException(e2);
				}
			}
		}

		// Output uses the JVM default time zone, the same zone the formatter parsed with, so
		// numeric inputs are rendered in that zone.
		formatter.applyPattern(pattern[0]);
		return ResponseEntity.ok(jobAPI.getJobsByCheckInTime(formatter.format(start), formatter.format(end)));
	}

	// Deprecated pass-through: the map body is handed to the API unchanged, with no audit
	// annotation.
	@Deprecated
	@PostMapping(path = "/ctbc-initstep", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> CTBCCustomerAPI_InitStep(@RequestBody Map<String, String> initMap) throws SQLException {
		return ResponseEntity.ok(jobAPI.CTBCCustomerAPI_InitStep(initMap));
	}

	// Deprecated but still audited, under target type JobStep. The whole list of swaps goes to the
	// API in one call.
	@Deprecated
	@Auditing(targetType = "JobStep", action = Action.ChangeSequence, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "SwapJobStepSequence")
	@PostMapping(path = "/swap-sequence", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> swapJobStep(@RequestBody List<SwapJobStepDTO> stepDTOs) throws SQLException {
		return ResponseEntity.ok(jobAPI.swapJobStep(stepDTOs));
	}

	// Binds with @Valid, so constraint violations on DuplicateJobDTO are reported before
	// duplicateJob runs. The audit reads the old job uid from the body and the target from
	// ${r.getBody()}, so the value duplicateJob returns must stay usable as a job uid in that
	// description.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p1.getOldjobuid()}, ${r.getBody()}", parameterDescription = "[#{getJobDesc('${p1.getOldjobuid()}')}] Copy to [#{getJobDesc('${r.getBody()}')}]")
	@PostMapping(path = "/duplicate-job-with-step", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> copyJob(@Valid @RequestBody DuplicateJobDTO dupDto, User user) throws Exception {
		return ResponseEntity.ok(jobAPI.duplicateJob(dupDto, user));
	}

	// Every filter is optional and is null when absent. Only codeconvert is required, so a request
	// without it is rejected before the method runs. The ten values go to the API in the order
	// listed.
	@GetMapping(path = "/search-job")
	public ResponseEntity<?> searchJob(@RequestParam(name = "domain", required = false) String domain,
			@RequestParam(name = "businessentity", required = false) String businessentity,
			@RequestParam(name = "category", required = false) String category,
			@RequestParam(name = "job", required = false) String job,
			@RequestParam(name = "agent", required = false) String agent,
			@RequestParam(name = "connection", required = false) String connection,
			@RequestParam(name = "frequency", required = false) String frequency,
			@RequestParam(name = "filesource", required = false) String filesource,
			@RequestParam(name = "text", required = false) String text,
			@RequestParam(name = "codeconvert", required = true) boolean cc)
			throws Exception {
		return ResponseEntity
				.ok(jobAPI.searchJob(domain, businessentity, category, job, agent, connection, frequency, filesource, text, cc));
	}

	// Takes the same parameters as searchJob and passes them in the same order to exportSearchJob,
	// which returns the file as a byte array.
	@GetMapping(path = "/search-job-export")
	public ResponseEntity<?> searchJobExport(@RequestParam(name = "domain", required = false) String domain,
			@RequestParam(name = "businessentity", required = false) String businessentity,
			@RequestParam(name = "category", required = false) String category,
			@RequestParam(name = "job", required = false) String job,
			@RequestParam(name = "agent", required = false) String agent,
			@RequestParam(name = "connection", required = false) String connection,
			@RequestParam(name = "frequency", required = false) String frequency,
			@RequestParam(name = "filesource", required = false) String filesource,
			@RequestParam(name = "text", required = false) String text,
			@RequestParam(name = "codeconvert", required = true) boolean cc)
			throws Exception {
		byte[] data = jobAPI.exportSearchJob(domain, businessentity, category, job, agent, connection, frequency, filesource, text, cc);
		ByteArrayResource resource = new ByteArrayResource(data);
		// The file name carries the current date in server time as yyyyMMdd, giving names of the
		// form SearchResult-yyyyMMdd.xls with the digits filled in.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=SearchResult-" + sdf.format(new Date()) + ".xls");
		// The response is sent with the Excel media type and an attachment disposition, so clients
		// save the bytes as a file.
		return ResponseEntity.ok().headers(httpHeaders).contentType(MediaType.parseMediaType("application/vnd.ms-excel")).body(resource);

	}

	// The statistics are stored first, and the uid list is built only after
	// batchUpdateJobStepStatistic returns, so a failure produces no body. The joined string is
	// both the response body and, through ${r.getBody()}, the audit uid.
	@Auditing(action = Action.BatchUpdateStepStatistic, level = Level.HIGH, parameterUid = "${r.getBody()}", parameterDescription = "${p1.get(0).toString()}")
	@PostMapping(path = "/batch-update-step-statistic", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> batchUpdateJobStepStatistic(@RequestBody List<StepStatisticDataDTO> statisticDTOs) throws SQLException {
		jobAPI.batchUpdateJobStepStatistic(statisticDTOs);

		StringBuilder sb = new StringBuilder();
		// Each uid is followed by a comma and a space, the last one included. Uids A and B give
		// "A, B, ", and an empty list gives the empty string.
		statisticDTOs.forEach(d -> {
			sb.append(d.getStepuid());
			sb.append(", ");
		});

		return ResponseEntity.ok(sb.toString());
	}
	
	// Returns the API's job count as the body. Takes no parameters.
	@GetMapping(path = "/get-job-count")
	public ResponseEntity<?> getJobCount() throws SQLException {
		return ResponseEntity.ok(jobAPI.getJobCount());
	}

}
