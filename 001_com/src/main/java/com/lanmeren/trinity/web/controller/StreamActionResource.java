/*
 * Serves stream action records over REST, with the same read and delete shapes as the action
 * history resource plus single and batch inserts, a full edit and a retry-count update. Each
 * handler makes one call to the injected StreamActionAPI and returns its result in a 200 response.
 * Reads answer maps, inserts answer the new uid or set of uids, and edits and deletes answer int
 * counts. Identifiers arrive either as path segments (action uid) or as required query parameters
 * (job and broker uids).
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamActionAPI;
import com.lanmeren.trinity.streamjob.db.model.ActionDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = {"/streamaction-resource" }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamActionResource {
	
	@Autowired
	private StreamActionAPI actionAPI;
   
   	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty disallowed list leaves data binding at Spring's default. The JSON or XML bodies
		// used by the insert and edit handlers are read by message converters, not by this binder.
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = {"/visit-by-uid/{actionuid}"})
	public ResponseEntity<?> visitAction(@PathVariable("actionuid") String actionuid) throws Exception {
		Map<String, Object> action = actionAPI.getAction(actionuid);
		return ResponseEntity.ok(action);
	}

	@GetMapping(path = {"/visit-all"})
	public ResponseEntity<?> visitAll() throws Exception {
		List<Map<String, Object>> actions = actionAPI.getAllActions();
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-job"})
	public ResponseEntity<?> visitActionByJobUid(@RequestParam(name = "jobuid") String jobuid) throws Exception {
		// Reads by job, by broker or by both take their uids from required query parameters. A
		// missing one yields 400, while an empty one is passed on as an empty string.
		List<Map<String, Object>> actions = actionAPI.getActionsByJob(jobuid);
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-broker"})
	public ResponseEntity<?> visitActionByBrokerUid(@RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		List<Map<String, Object>> actions = actionAPI.getActionsByBroker(brokeruid);
		return ResponseEntity.ok(actions);
	}

	@GetMapping(path = {"/visit-by-job-and-broker"})
	public ResponseEntity<?> visitActionByJobAndBroker(@RequestParam(name = "jobuid") String jobuid, @RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		List<Map<String, Object>> actions = actionAPI.getActionsByJobAndBroker(jobuid, brokeruid);
		return ResponseEntity.ok(actions);
	}

	@PostMapping(path = {"/create-action"})
	public ResponseEntity<?> createAction(@RequestBody ActionDTO actionDTO) throws Exception {
		String actionuid = actionAPI.insertAction(actionDTO);
		return ResponseEntity.ok(actionuid);
	}

	// The whole list is passed to the API in one call, which answers the uids of the created
	// actions. An empty list is passed through as is.
	@PostMapping(path = {"/batch-create-action"})
	public ResponseEntity<?> batchCreateAction(@RequestBody List<ActionDTO> actionDTOList) throws Exception {
		Set<String> actionuids = actionAPI.batchInsertAction(actionDTOList);
		return ResponseEntity.ok(actionuids);
	}

	// The path ends in a slash and carries no uid, so the only place editAction can learn which
	// action to change is the body.
	@PutMapping(path = {"/edit-action/"})
	public ResponseEntity<?> editAction(@RequestBody ActionDTO actionDTO) throws Exception {
		int affectedRows = actionAPI.editAction(actionDTO);
		return ResponseEntity.ok(affectedRows);
	}

	@PutMapping(path = {"/edit-action-retrycount/{actionuid}"})
	public ResponseEntity<?> editeActionRetryCount(@PathVariable("actionuid") String actionuid, @RequestParam(name = "retrycount") int retryCount) throws Exception {
		// retrycount binds to a primitive int, so it is required and must parse as an integer. A
		// missing or non-numeric value is rejected with 400 before the API is called.
		int count = actionAPI.editActionRetryCount(actionuid, retryCount);
		return ResponseEntity.ok(count);
	}

	@DeleteMapping(path = {"/remove/{actionuid}"})
	public ResponseEntity<?> remove(@PathVariable(name = "actionuid") String actionuid) throws Exception {
		// Each delete returns the API's int result unchanged as the response body.
		int deletedEntities = actionAPI.removeAction(actionuid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-job"})
	public ResponseEntity<?> removeByJob(@RequestParam(name = "jobuid") String jobuid) throws Exception {
		int deletedEntities = actionAPI.removeActionByJob(jobuid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-broker"})
	public ResponseEntity<?> removeByBroker(@RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		int deletedEntities = actionAPI.removeActionByBroker(brokeruid);
		return ResponseEntity.ok(deletedEntities);
	}

	@DeleteMapping(path = {"/remove-by-job-and-broker"})
	public ResponseEntity<?> removeByJobAndBroker(@RequestParam(name = "jobuid") String jobuid, @RequestParam(name = "brokeruid") String brokeruid) throws Exception {
		int deletedEntities = actionAPI.removeActionByJobAndBroker(jobuid, brokeruid);
		return ResponseEntity.ok(deletedEntities);
	}

}
