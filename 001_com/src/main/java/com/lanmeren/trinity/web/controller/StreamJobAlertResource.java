/*
 * Exposes stream-job alert records over HTTP, turning each request into one call on the injected
 * StreamJobAlertAPI and wrapping the result in a 200 response. Reads look alerts up by log id, job
 * uid, broker uid, job and broker together, or a filter set with optional paging and ordering.
 * Writes update one or many DTOs, or delete by those same keys or by a time range. The controller
 * holds no state beyond the API reference and does no validation itself, so filter meaning and
 * error handling are left to the API.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobAlertAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler requires the ROLE_USER authority, and the client's Accept header chooses JSON or
 * XML for each response body.
 */
@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobAlert")
@RestController
@RequestMapping(path = "/streamjob-alert-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class StreamJobAlertResource {
	@Autowired
	private StreamJobAlertAPI jobAlertAPI;

	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        // An empty array excludes no field, so any request property may bind onto model objects;
        // adding a name here would stop that property being bound.
        final String[] disAllowedFields = new String[]{};
        binder.setDisallowedFields(disAllowedFields);
	}

	// A non-numeric segment such as /visit/abc fails conversion to Integer, and Spring answers 400
	// without calling the API.
	@GetMapping(path = "/visit/{logid}")
	public ResponseEntity<?> visit(@PathVariable Integer logid) {
		return ResponseEntity.ok(jobAlertAPI.get(logid));

	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(jobAlertAPI.getAll());

	}
	@GetMapping(path = "/visit-by-job/{jobuid}")
	public ResponseEntity<?> visitByJob(@PathVariable String jobuid) {
		return ResponseEntity.ok(jobAlertAPI.getByjob(jobuid));

	}
	@GetMapping(path="/visit-by-broker/{brokeruid}")
	public ResponseEntity<?> visitByBroker(@PathVariable String brokeruid) {
		return ResponseEntity.ok(jobAlertAPI.getByBroker(brokeruid));
	}
	@GetMapping(path="/visit-by-job-and-broker/{jobuid}/{brokeruid}")
	public ResponseEntity<?> visitByJobAndBroker(@PathVariable String jobuid,@PathVariable String brokeruid) {
		return ResponseEntity.ok(jobAlertAPI.getByJobAndBroker(jobuid, brokeruid));
	}

	// All six filters are required query parameters by default, so leaving out any one makes
	// Spring reject the request with 400.
	@GetMapping(path="/visit-by-conditions")
	public ResponseEntity<?> visitByCondition(@RequestParam String jobuid,@RequestParam String brokeruid,
			@RequestParam String alerttype,@RequestParam String dismiss,@RequestParam String start,@RequestParam String end) {
		return ResponseEntity.ok(jobAlertAPI.getByConditions(jobuid, brokeruid, alerttype,dismiss, start, end));
	}
	// Uses POST because the ordering list comes in the JSON body; the filters plus pages and rows
	// stay required query parameters.
	@PostMapping(path="/visit-by-conditions-paging")
	public ResponseEntity<?> visitByConditionsPaging(@RequestParam String jobuid,@RequestParam String brokeruid,
			@RequestParam String alerttype,@RequestParam String dismiss,@RequestParam String start,@RequestParam String end
			,@RequestParam Integer pages,@RequestParam Integer rows,@RequestBody List<OrderInfo> orderlist) {
		// The API takes the order list before pages and rows, unlike the request's order, so keep
		// this sequence if either signature changes.
		return ResponseEntity.ok(jobAlertAPI.getByConditionsPaging(jobuid, brokeruid, alerttype,dismiss, start, end,orderlist,pages,rows));
	}

	// Audited as a high-level edit whose templates reference the jobuid and brokeruid properties
	// of the posted DTO.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.jobuid}&${p1.brokeruid}", parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:#{getStreamBrokerName('${p1.brokeruid}')}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody StreamJobAlertDTO dto) {
		return ResponseEntity.ok(jobAlertAPI.update(dto));
	}
	@Auditing(action = Action.Edit, level = Level.HIGH,parameterDescription = "Batch Edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<StreamJobAlertDTO> dtos){
		return ResponseEntity.ok(jobAlertAPI.batchUpdate(dtos));
	}

	// Deletions are POSTs taking query parameters; logid must parse as an integer or the request
	// fails with 400.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p1}", quickEvaluate = true)
	@PostMapping(path = "/remove")
	public ResponseEntity<?> remove(@RequestParam Integer logid) {
		return ResponseEntity.ok(jobAlertAPI.remove(logid));
	}
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamJobName('${p1}')}", quickEvaluate = true)
	@PostMapping(path = "/remove-by-job")
	public ResponseEntity<?> removeByJob(@RequestParam String jobuid) {
		return ResponseEntity.ok(jobAlertAPI.removeByJob(jobuid));
	}
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PostMapping(path = "/remove-by-broker")
	public ResponseEntity<?> removeByBroker(@RequestParam String brokeruid) {
		return ResponseEntity.ok(jobAlertAPI.removeByBroker(brokeruid));
	}
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "#{getStreamJobName('${p1}')}&#{getStreamBrokerName('${p2}')}", quickEvaluate = true)
	@PostMapping(path = "/remove-by-job-and-broker")
	public ResponseEntity<?> removeByJobAndBroker(@RequestParam String jobuid,@RequestParam String brokeruid) {
		return ResponseEntity.ok(jobAlertAPI.removeByjobAndBroker(jobuid, brokeruid));
	}
	// start and end are passed through as raw strings, so any date parsing happens in the API.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}-${p2}", parameterDescription = "${p1} - ${p2}", quickEvaluate = true)
	@PostMapping(path = "/remove-by-time")
	public ResponseEntity<?> removeByTime(@RequestParam String start,@RequestParam String end) {
		return ResponseEntity.ok(jobAlertAPI.removeByTime(start, end));
	}
	// Unlike the other deletes, this audit entry has no uid or description template.
	@Auditing(action = Action.Delete, level = Level.HIGH)
	@PostMapping(path = "/remove-by-conditions")
	public ResponseEntity<?> removeByCondition(@RequestParam String jobuid,@RequestParam String brokeruid,
			@RequestParam String alerttype,@RequestParam String dismiss,@RequestParam String start,@RequestParam String end) {
		// Takes the same six required filters as visitByCondition, so a missing one is rejected
		// before anything is deleted.
		return ResponseEntity.ok(jobAlertAPI.removeByConditions(jobuid, brokeruid, alerttype,dismiss, start, end));
	}


}
