/*
 * Serves stream action history records over REST. Records can be read by action uid, by job uid,
 * by broker uid or by both, or listed all at once; one can be inserted; and records can be deleted
 * by the same keys or by date. Each handler makes exactly one call to the injected
 * StreamActionHistoryAPI and returns its result in a 200 response, so filtering, storage and uid
 * generation all sit behind that API. Read results arrive as String-keyed maps rather than typed
 * DTOs.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamActionHistoryAPI;
import com.lanmeren.trinity.streamjob.db.model.ActionHistoryDTO;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = {"/streamaction-history-resource" }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamActionHistoryResource {
	
	@Autowired
	private StreamActionHistoryAPI actionHistoryAPI;
   
   	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// With no arguments the disallowed-field list is empty. The binder governs
		// request-parameter binding only, while @RequestBody payloads go through message
		// converters and are unaffected either way.
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = {"/visit-by-uid/{actionuid}"})
	public ResponseEntity<?> visitAction(@PathVariable("actionuid") String actionuid) throws Exception {
		Map<String, Object> action = actionHistoryAPI.getActionHistory(actionuid);
		return ResponseEntity.ok(action);
	}

	@GetMapping(path = {"/visit-all"})
	public ResponseEntity<?> visitAll() throws Exception {
		List<Map<String, Object>> actions = actionHistoryAPI.getAllActionHistorys();
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-job"})
	public ResponseEntity<?> visitActionByJobUid(@RequestParam(name = "jobuid") String jobuid) throws Exception {
		// jobuid is a required query parameter, so a request without it is rejected with 400
		// before the API is called. An empty value still gets through as an empty string.
		List<Map<String, Object>> actions = actionHistoryAPI.getActionHistorysByJob(jobuid);
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-broker"})
	public ResponseEntity<?> visitActionByBrokerUid(@RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		List<Map<String, Object>> actions = actionHistoryAPI.getActionHistorysByBroker(brokeruid);
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-job-and-broker"})
	public ResponseEntity<?> visitActionByJobAndBroker(@RequestParam(name = "jobuid") String jobuid, @RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		// Both query parameters are required and are passed to the API in job-then-broker order.
		List<Map<String, Object>> actions = actionHistoryAPI.getActionHistorysByJobAndBroker(jobuid, brokeruid);
		return ResponseEntity.ok(actions);
	}

	@PostMapping(path = {"/create-action-history"})
	public ResponseEntity<?> createAction(@RequestBody ActionHistoryDTO actionHistoryDTO) throws Exception {
		// The API answers the uid of the inserted history entry, which becomes the response body.
		String actionuid = actionHistoryAPI.insertActionHistory(actionHistoryDTO);
		return ResponseEntity.ok(actionuid);
	}

	@DeleteMapping(path = {"/remove/{actionuid}"})
	public ResponseEntity<?> remove(@PathVariable(name = "actionuid") String actionuid) throws Exception {
		// Each delete returns the API's int result unchanged as the response body.
		int deletedEntities = actionHistoryAPI.removeActionHistory(actionuid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-job"})
	public ResponseEntity<?> removeByJob(@RequestParam(name = "jobuid") String jobuid) throws Exception {
		int deletedEntities = actionHistoryAPI.removeActionHistoryByJob(jobuid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-broker"})
	public ResponseEntity<?> removeByBroker(@RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		int deletedEntities = actionHistoryAPI.removeActionHistoryByBroker(brokeruid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-job-and-broker"})
	public ResponseEntity<?> removeByJobAndBroker(@RequestParam(name = "jobuid") String jobuid, @RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		int deletedEntities = actionHistoryAPI.removeActionHistoryByJobAndBroker(jobuid, brokeruid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-date"})
	public ResponseEntity<?> removeByDate(@RequestParam(name = "date") Date date) throws Exception {
		// Spring converts the date parameter to java.sql.Date through its static valueOf, which
		// accepts only yyyy-mm-dd text. Any other form fails binding with 400, and the API is
		// never reached.
		int deletedEntities = actionHistoryAPI.removeActionHistoryByDate(date);
		return ResponseEntity.ok(deletedEntities);
	}

}
