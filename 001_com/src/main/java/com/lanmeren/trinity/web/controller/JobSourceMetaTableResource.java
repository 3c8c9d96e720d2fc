/*
 * Manages links between a job and its source meta tables over HTTP. It can list a job's links,
 * create or edit one link from a DTO, and remove either a single link or several links of one job.
 * Each handler forwards to the injected JobSourceMetaTableAPI; the removals return an empty 200
 * and the others return the API's result. Every write endpoint is audited with a uid combining the
 * job uid and the meta table uid, and a description that turns both into readable text through
 * getJobDesc and getMetaTableDESC.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.JobSourceMetaTableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobSourceMetaTableDTO;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobSourceMetaTable")
@RestController
@RequestMapping(path="/jobsourcemetatable-resource", produces= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class JobSourceMetaTableResource {
	
	// Injected by Spring; every handler below depends on it.
	@Autowired
	private JobSourceMetaTableAPI jobSourceMetaTableAPI;
	
	// Only the jobuid query parameter selects the links, and leaving it out gets a 400 from Spring
	// before the API runs.
	@GetMapping(path = "/visit-jobsourcemetatables-by-jobuid")
	public ResponseEntity<?> visitJobSourceMetaTablesByJobUid(@RequestParam(name = "jobuid") String jobUid) throws SQLException {
		return ok(jobSourceMetaTableAPI.getJobSourceMetaTablesByJobUid(jobUid));
	}
	
	// The uid template joins the body's job uid and meta table uid with a comma, whereas the two
	// removal audits below join their values with a dot.
	@Auditing(action=Action.Add,level=Level.HIGH, parameterUid="${p1.getJobuid()},${p1.getMetatableuid()}", parameterDescription = "Job [#{getJobDesc('${p1.getJobuid()}')}] Add Source Table [#{getMetaTableDESC('${p1.getMetatableuid()}')}]")
	@PostMapping(path = "/create-jobsourcemetatable", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobSourceMetaTable(@RequestBody JobSourceMetaTableDTO jobSourceMetaTableDto) throws SQLException {
		return ok(jobSourceMetaTableAPI.createJobSourceMetaTalbe(jobSourceMetaTableDto));
	}
	
	// The edit audit mirrors the create audit, with both uids read from the body DTO, so it keys
	// on the link's pair of uids rather than a single uid.
	@Auditing(action=Action.Edit,level=Level.HIGH, parameterUid="${p1.getJobuid()},${p1.getMetatableuid()}", parameterDescription = "Job [#{getJobDesc('${p1.getJobuid()}')}] Edit Source Table [#{getMetaTableDESC('${p1.getMetatableuid()}')}]")
	@PutMapping(path = "/edit-jobsourcemetatable", consumes= { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobSourceMetaTable(@RequestBody JobSourceMetaTableDTO jobSourceMetaTableDto) throws SQLException {
		return ok(jobSourceMetaTableAPI.updateJobSourceMetaTable(jobSourceMetaTableDto));
	}
	
	// In these templates ${p2} is passed to getJobDesc, matching the second parameter jobUid, so
	// this uid puts the job first, just as the batch removal's ${p1}.${p2} does.
	@Auditing(action=Action.Delete,level=Level.HIGH, parameterUid="${p2}.${p1}", parameterDescription = "Job [#{getJobDesc('${p2}')}] Delete Source Table [#{getMetaTableDESC('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-jobsourcemetatable/{metaTableUid}/{jobUid}")
	public ResponseEntity<?> removeJobSourceMetaTable(@PathVariable String metaTableUid, @PathVariable String jobUid) throws SQLException {
		// The API takes the uids in job-then-table order, the reverse of the path variables, so
		// swapping the arguments here would target a different link.
		jobSourceMetaTableAPI.deleteJobSourceMetaTablesByJobUidAndMetaTableUid(jobUid, metaTableUid);
		return ok().build();
	}
	
	// metatableuid may repeat or carry comma-separated values, which Spring gathers into a Set:
	// ?jobuid=J&metatableuid=a,b&metatableuid=a yields {a, b}, with the duplicate dropped before
	// the API call. The description inserts ${q2} as it stands instead of resolving table names.
	@Auditing(action=Action.Delete,level=Level.HIGH, parameterUid="${p1}.${p2}", parameterDescription = "Job [#{getJobDesc('${p1}')}] Delete Source Table [${q2}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-jobsourcemetatables-by-jobuid-and-metatableuids")
	public ResponseEntity<?> removeJobSourceMetaTablesByJobUidAndMetaTableUids(@RequestParam(name = "jobuid") String jobUid, @RequestParam(name = "metatableuid") Set<String> metaTableUids) throws SQLException {
		jobSourceMetaTableAPI.deleteJobSourceMetaTablesByJobUidAndMetaTableUids(jobUid, metaTableUids);
		return ok().build();
	}
}
