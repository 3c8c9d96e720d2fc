/*
 * Reads and changes job transaction dates through the injected JobTxDateAPI. Two bulk POST
 * endpoints take uid and date parameters, either as two lists or as a uid set with one date. Edit
 * and reset act on a single job described by a JSON or XML body, and two read endpoints return
 * dates for a set of uids or for one uid. Every write handler takes a User argument, forwards it
 * to the API with the data, and carries a HIGH-level Auditing annotation. ROLE_USER is required
 * throughout.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobTxDateAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobTxDateDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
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
@AuditingType(targetType = "JobTxDate")
@RestController
@RequestMapping(path = "/job-txdate-resource", produces = { "application/json", "application/xml" })
public class JobTxDateResource {

	@Autowired
	private JobTxDateAPI jobTxDateAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No field names are given, so nothing is excluded from binding.
		binder.setDisallowedFields();
	}

	@Auditing(action=Action.ChangeTXDate , level=Level.HIGH, parameterUid="${p1}", parameterDescription="Change jobs txdate to ${p2}")
	@PostMapping(path = "/change-jobs-txdates")
	public ResponseEntity<?> changeJobsTxDates(
			@RequestParam(name = "jobuid") List<String> jobUids,
			@RequestParam(name = "txdate") List<String> txDates,
			User user) throws SQLException {

		// Both lists keep the order of their repeated parameters and go to the API unchanged, with
		// their lengths unchecked here; for example, ?jobuid=a&jobuid=b&txdate=d1&txdate=d2 gives
		// [a, b] and [d1, d2].
		return ResponseEntity.ok(jobTxDateAPI.changeJobsTxDates(jobUids, txDates, user));
	}

	@Auditing(action=Action.ChangeTXDate , level=Level.HIGH, parameterUid="${p1}", parameterDescription="Change jobs txdate to ${p2}")
	@PostMapping(path = "/change-jobs-txdate")
	public ResponseEntity<?> changeJobsTxDate(
			@RequestParam(name = "jobuid") Set<String> jobUids,
			@RequestParam(name = "txdate") String txDate, User user) throws SQLException {
		// The Set drops repeated uids before the API sees them, while txdate is a single string
		// shared by the whole call.
		return ResponseEntity.ok(jobTxDateAPI.changeJobsTxDate(jobUids, txDate, user));
	}

	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-job-txdates")
	public ResponseEntity<?> visitJobTxDates(@RequestParam(name = "jobuid") Set<String> jobUids) throws SQLException {
		// GET and POST are both accepted, and with POST the jobuid values may arrive in a
		// form-encoded body instead of the query string.
		return ResponseEntity.ok(jobTxDateAPI.getJobTxDatesByJobUids(jobUids));
	}

	@GetMapping(path = "/visit-job-txdate/{jobUid}")
	public ResponseEntity<?> visitJobTxDate(@PathVariable String jobUid) throws SQLException {
		return ResponseEntity.ok(jobTxDateAPI.getJobTxDateByJobUid(jobUid));
	}

	@Auditing(action=Action.ChangeTXDate , level=Level.HIGH, parameterUid="${p1.getJobuid()}", parameterDescription="#{getJobDesc('${p1.getJobuid()}')}")
	@PutMapping(path = "/edit-job-txdate", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editJobTxDate(@RequestBody JobTxDateDTO jobTxDateDto,
			User user) throws SQLException {
		// Any value updateTxDate returns is not used; the handler relies only on the call
		// completing without an exception.
		jobTxDateAPI.updateTxDate(jobTxDateDto, user);
		// The response body is the same DTO object that was received, not a record reloaded after
		// the update.
		return ResponseEntity.ok(jobTxDateDto);
	}

	@Auditing(action=Action.ResetTxDate , level=Level.HIGH, parameterUid="${p1.getJobuid()}", parameterDescription="#{getJobDesc('${p1.getJobuid()}')}")
	@PostMapping(path = "/reset-job-txdate", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> resetJobTxDate(@RequestBody JobTxDateDTO jobTxDateDto,
			User user) throws SQLException {
		// This follows the edit pattern: the reset runs first, then the request DTO itself is
		// returned. If the reset throws an SQLException, no 200 is sent.
		jobTxDateAPI.resetTxDate(jobTxDateDto, user);
		return ResponseEntity.ok(jobTxDateDto);
	}

}
