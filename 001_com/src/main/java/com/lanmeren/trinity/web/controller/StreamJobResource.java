/*
 * Maps HTTP requests for stream jobs onto StreamStreamJobAPI. The read handlers look jobs up by
 * uid, by a uid set, by category or by connection; the write handlers insert, edit, remove, move,
 * copy and roll back jobs. Each handler passes its arguments on unchanged and wraps the service
 * result in a 200 response, while SQLException and other failures propagate out of the handler.
 * Every write handler carries @Auditing, whose templates name method parameters by position (${p1}
 * is the first, ${p2} the second) and use #{...} lookups such as getStreamJobName to turn uids
 * into readable names.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamStreamJobAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import jakarta.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "StreamJob")
@RestController
@RequestMapping(path = "/streamjob-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class StreamJobResource {
	// This is the single service every handler delegates to; the controller keeps no other state.
	@Autowired
	private StreamStreamJobAPI streamStreamJobAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit-all-streamjobs")
	public ResponseEntity<?> visitAllStreamJobs() throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getAllStreamJob());
	}
	
	@GetMapping(path = "/visit-streamjob-by-jobuid/{jobuid}")
	public ResponseEntity<?> visitStreamJobByUid(@PathVariable String jobuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getStreamJobByUid(jobuid));
	}
	
	// This is a POST so the uid set can be sent as a body; duplicate uids collapse when they bind
	// to the Set.
	@PostMapping(path = "/visit-streamjobs-by-jobuids")
	public ResponseEntity<?> getStreamJobsByUids(@RequestBody Set<String> jobuids) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getStreamJobByUids(jobuids));
	}
	
	@GetMapping(path = "/visit-streamjobs-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> visitStreamJobsByCateUid(@PathVariable String categoryuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getStreamJobByCateUid(categoryuid));
	}
	
	@GetMapping(path = "/visit-streamjobs-by-connectionuid/{connectionuid}")
	public ResponseEntity<?> visitStreamJobsByConnectionuid(@PathVariable String connectionuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getStreamJobByConnectionUid(connectionuid));
	}
	
	// Only the connection uid comes in; how the alias takes part in the lookup is decided inside
	// getStreamJobByConnectionUidAndAlias, not by any request parameter.
	@GetMapping(path = "/visit-streamjobs-by-connectionuid-and-alias/{connectionuid}")
	public ResponseEntity<?> visitStreamJobsByConnectionuidAndAlias(@PathVariable String connectionuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.getStreamJobByConnectionUidAndAlias(connectionuid));
	}
	
	// The audit uid and description come from the posted DTO's jobuid and jobname fields, since
	// the DTO is the first parameter.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.jobuid}", parameterDescription = "${p1.jobname}")
	@PostMapping(path = "/insert-streamjob")
	public ResponseEntity<?> insertStreamJob(@RequestBody StreamJobDTO streamJobDTO) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.insertStreamJob(streamJobDTO));
	}
	
	// The audit uid comes from the path (p1) and the name from the body (p2), so the two are taken
	// from separate sources; the service also receives them separately.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.jobname}")
	@PostMapping(path = "/edit-streamjob/{jobuid}")
	public ResponseEntity<?> editStreamJobByUid(@PathVariable String jobuid, @RequestBody StreamJobDTO streamJobDTO) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.editStreamJobByUid(jobuid, streamJobDTO));
	}
	
	// Removal uses GET on the job uid; the audit description resolves the job's name through
	// getStreamJobName instead of logging the bare uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjob-by-jobuid/{jobuid}")
	public ResponseEntity<?> removeStreamJobByUid(@PathVariable String jobuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.removeStreamJobByUid(jobuid));
	}
	
	// The audit uid is the category uid, and the description names the category through
	// getStreamJobCategoryName rather than listing the jobs affected.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by category[#{getStreamJobCategoryName('${p1}')}]", quickEvaluate = true)
	@GetMapping(path = "/remove-streamjob-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> removeStreamJobByCategory(@PathVariable String categoryuid) throws SQLException{
		return ResponseEntity.ok(streamStreamJobAPI.removeStreamJobByCategory(categoryuid));
	}
	
	// jobname, description and categoryuid are required query parameters, so Spring rejects a
	// request missing any of them with 400 before the service runs; the audit text describes the
	// job through getJobDesc on both sides of the move.
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobDesc('${q1}')}] Move to [#{getJobDesc('${p1}')}]", quickEvaluate = true)
	@PatchMapping(path = "move-streamjob/{jobUid}")
	public ResponseEntity<?> moveStreamJobByJobUid(@PathVariable String jobUid,
												   @RequestParam(name = "jobname") String jobName,
												   @RequestParam(name = "description") String description,
												   @RequestParam(name = "categoryuid") String categoryUid,
												   User user) throws SQLException{
		// The returned text is HTML-escaped before it goes into the body, so a<b arrives as
		// a&lt;b. Clients should show it without escaping it again.
		return ResponseEntity.ok(Encode.forHtml(streamStreamJobAPI.moveStreamJob(jobUid, jobName, description, categoryUid, user)));
	}
	
	
	// Takes the same inputs as move, but the result is returned without HTML escaping. The audit
	// uid joins the source uid with ${r.getBody()}, read from the returned response, and
	// getJobDesc describes each of the two.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p1}, ${r.getBody()}", parameterDescription = "[#{getJobDesc('${p1}')}] Copy to [#{getJobDesc('${r.getBody()}')}]") 
	@PatchMapping(path = "/copy-streamjob/{jobUid}")
	public ResponseEntity<?> copyStreamJob(@PathVariable String jobUid,
								   		   @RequestParam(name = "jobname") String jobName,
								   		   @RequestParam(name = "description") String description,
										   @RequestParam(name = "categoryuid") String categoryUid,
										   User user) throws Exception{
		return ResponseEntity.ok(streamStreamJobAPI.copyStreamJob(jobUid, jobName, description, categoryUid, user));
	}
	
	// versionid and docheckin bind to Integer and Boolean, so a value that does not convert fails
	// with 400. comment may be left out, in which case it arrives as null.
	@Auditing(action = Action.Rollback, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getJobDesc('${p1}')}] Rollback to version [${p2}]") 
	@PostMapping(path = "/rollback-job/{jobUid}")
	public ResponseEntity<?> rollbackJob(@PathVariable("jobUid") String jobUid, 
										 @RequestParam(name = "versionid") Integer versionId,
										 @RequestParam(name = "docheckin") Boolean doCheckIn,
										 @RequestParam(name = "comment", required = false) String comment, 
										 HttpServletRequest request,
										 User user) throws Exception{
		// The client address is taken from the servlet request by RequestUtil.getIP and passed to
		// the service along with the version, check-in flag, comment and user.
		return ResponseEntity.ok(streamStreamJobAPI.rollbackJob(jobUid, versionId, doCheckIn, comment, RequestUtil.getIP(request), user));
	}
}
