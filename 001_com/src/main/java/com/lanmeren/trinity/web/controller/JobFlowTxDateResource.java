/*
 * Serves the TxDate records of job flows under /job-flow-txdate-resource to ROLE_USER callers, in
 * JSON or XML. Two reads fetch records for a set of flow UIDs or for a single flow, straight from
 * JobFlowTxDateAPI. The edit and reset handlers pass the posted JobFlowTxDateDTO and the calling
 * User to the API and reply with that same DTO instead of reloading it. Both writes are audited
 * against the flow UID taken from the DTO.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowTxDateAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobFlowTxDateDTO;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "JobFlowTxDate")
@RestController
@RequestMapping(path = "/job-flow-txdate-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobFlowTxDateResource {
	@Autowired
	private JobFlowTxDateAPI jobFlowTxDateAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty array leaves the disallowed list empty, so binding excludes no field by name.
		binder.setDisallowedFields(new String[0]);
	}

	// GET or POST; the jobflowuid values are collected into a Set, so a UID sent twice is looked
	// up once.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST },
			path = { "/visit-job-flow-txdates" })
	public ResponseEntity<?> visitJobFlowTxDates(@RequestParam(name = "jobflowuid") final Set<String> jobFlowUids)
			throws SQLException {
		return ResponseEntity.ok(jobFlowTxDateAPI.getJobFlowTxDatesByJobFlowUids(jobFlowUids));
	}
	
	@GetMapping(path = { "/visit-job-flow-txdate/{jobFlowUid}" })
	public ResponseEntity<?> visitJobFlowTxDate(@PathVariable String jobFlowUid)
			throws SQLException {
		return ResponseEntity.ok(jobFlowTxDateAPI.getJobFlowTxDateByJobFlowUid(jobFlowUid));
	}

	// The audit target and description both come from the body's jobflowuid, read through
	// getJobflowuid.
	@Auditing(action = Action.ChangeTXDate, level = Level.HIGH, parameterUid = "${p1.getJobflowuid()}", parameterDescription = "#{getJobFlowDesc('${p1.getJobflowuid()}')}")
	@PutMapping(path = { "/edit-job-flow-txdate" },
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobFlowTxDate(@RequestBody final JobFlowTxDateDTO jobFlowTxDateDto, User user) throws SQLException {
		jobFlowTxDateAPI.updateTxDate(jobFlowTxDateDto, user);
		// The reply is the very object that was posted, not a fresh read, so it shows what the
		// client sent unless updateTxDate changed that object.
		return ResponseEntity.ok(jobFlowTxDateDto);
	}
	
	@Auditing(action = Action.ResetTxDate, level = Level.HIGH, parameterUid = "${p1.getJobflowuid()}", parameterDescription = "#{getJobFlowDesc('${p1.getJobflowuid()}')}")
	@PostMapping(path = { "/reset-job-flow-txdate" },
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> resetJobFlowTxDate(@RequestBody final JobFlowTxDateDTO jobFlowTxDateDto, User user) throws SQLException {
		// Same flow as the edit handler, but calls resetTxDate and is mapped to POST instead of
		// PUT.
		jobFlowTxDateAPI.resetTxDate(jobFlowTxDateDto, user);
		// As with the edit handler, the posted DTO is echoed back rather than the stored state.
		return ResponseEntity.ok(jobFlowTxDateDto);
	}
}
