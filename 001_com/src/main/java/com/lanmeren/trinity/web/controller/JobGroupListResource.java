/*
 * Reads and edits the job group list of a job group under /jobgrouplist-resource for ROLE_USER
 * callers, in JSON or XML. One read returns the entries for a group UID. Create and remove take
 * the group UID plus one or more jobuid parameters, pass them to JobGroupListAPI and return an
 * empty 200. Both writes are audited with the group UID as target and the job UID list as
 * description.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobGroupListAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobGroupList")
@RestController
@RequestMapping(path = "/jobgrouplist-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobGroupListResource {
	@Autowired
	private JobGroupListAPI jobGroupListAPI;

	@GetMapping(path = "/visit-by-jobgroupuid")
	public ResponseEntity<?> visitByJobGroupUid(@RequestParam(name = "jobgroupuid") String jobGroupUid)
			throws SQLException {
		return ResponseEntity.ok(jobGroupListAPI.getByJobGroupUid(jobGroupUid));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/create-jobgrouplist")
	public ResponseEntity<?> createJobGroupList(@RequestParam(name = "jobgroupuid") String jobgroupuid,
			@RequestParam(name = "jobuid") List<String> jobUids) throws SQLException {
		jobGroupListAPI.createJobGroupListByJobUid(jobgroupuid, jobUids);
		return ResponseEntity.ok().build();
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@DeleteMapping(path = { "/remove-jobgrouplist" })
	public ResponseEntity<?> removeMutexJob(@RequestParam(name = "jobgroupuid") String jobgroupuid,
			@RequestParam(name = "jobuid") List<String> jobUids) throws SQLException {
		jobGroupListAPI.deleteJobGroupListByJobUid(jobgroupuid, jobUids);
		return ResponseEntity.ok().build();
	}
}
