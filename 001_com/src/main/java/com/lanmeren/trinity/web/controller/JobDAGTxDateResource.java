/*
 * Serves reads and edits of job DAG transaction dates under /job-dag-txdate-resource, and each
 * call is delegated to the injected JobDAGTxDateAPI. The two read handlers look up by a set of DAG
 * uids or by one uid and return the API result directly. The edit and reset handlers pass the
 * request DTO and the user to the API and then reply with that same DTO object. Both are audited
 * against the DAG uid read from the DTO.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobDAGTxDateAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobDAGTxDateDTO;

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

@Secured({"ROLE_USER"})
@AuditingType(targetType = "JobDAGTxDate")
@RestController
@RequestMapping(path = "/job-dag-txdate-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class JobDAGTxDateResource {

	@Autowired
	private JobDAGTxDateAPI jobDAGTxDateAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	// GET and POST both map here, and repeated or comma-separated jobdaguid values are gathered
	// into a Set, so duplicates collapse before the API sees them.
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.POST }, path = "/visit-job-dag-txdates")
	public ResponseEntity<?> visitJobDAGTxDates(
			@RequestParam(name = "jobdaguid") Set<String> jobDAGUids) throws SQLException {
		return ResponseEntity.ok(this.jobDAGTxDateAPI.getJobDAGTxDatesByJobDAGUids(jobDAGUids));
	}

	@GetMapping(path = "/visit-job-dag-txdate/{jobDAGUid}")
	public ResponseEntity<?> visitJobDAGTxDate(
			@PathVariable String jobDAGUid) throws SQLException {
		return ResponseEntity.ok(this.jobDAGTxDateAPI.getJobDAGTxDateByJobDAGUid(jobDAGUid));
	}

	// Uid and description both depend on getJobdaguid() of the bound DTO, so the body must carry
	// the DAG uid for the audit entry to name its target.
	@Auditing(
			action = Action.ChangeTXDate,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "#{getJobDAGDesc('${p1.getJobdaguid()}')}"
	)
	@PutMapping(path = "/edit-job-dag-txdate", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobDAGTxDate(@RequestBody JobDAGTxDateDTO jobDAGTxDateDto, User user) throws SQLException {
		// The update goes through the API with the calling user.
		this.jobDAGTxDateAPI.updateTxDate(jobDAGTxDateDto, user);
		// The reply is the DTO object that came in, not a record read back after the update.
		return ResponseEntity.ok(jobDAGTxDateDto);
	}

	@Auditing(
			action = Action.ResetTxDate,
			level = Level.HIGH,
			parameterUid = "${p1.getJobdaguid()}",
			parameterDescription = "#{getJobDAGDesc('${p1.getJobdaguid()}')}"
	)
	@PostMapping(path = "/reset-job-dag-txdate", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> resetJobDAGTxDate(@RequestBody JobDAGTxDateDTO jobDAGTxDateDto, User user) throws SQLException {
		// This works like the edit above but uses POST and resetTxDate, and it again replies with
		// the received DTO.
		this.jobDAGTxDateAPI.resetTxDate(jobDAGTxDateDto, user);
		return ResponseEntity.ok(jobDAGTxDateDto);
	}
}
