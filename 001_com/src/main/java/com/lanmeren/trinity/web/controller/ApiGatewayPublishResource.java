/*
 * Exposes the records that link a gateway API to a stream broker. Each record is keyed by the pair
 * of apiuid and brokeruid. Every handler passes its path values or body unchanged to the injected
 * ApiGatewayPublishAPI and returns the result with status 200; any exception from that API
 * propagates. Reads go by the full key pair, by one side of it, or by a set of broker uids. Writes
 * offer add-or-edit, edit and their batch forms, plus removal by the full pair, by API or by
 * broker. Each write records a HIGH-level audit entry.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayPublishAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishApiDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ROLE_USER, the path prefix and the JSON/XML output formats hold for every handler. Audit entries
 * from this class carry the target type ApiGatewayPublish.
 */
@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/api-gateway-publish-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@AuditingType(targetType = "ApiGatewayPublish")
public class ApiGatewayPublishResource {

	@Autowired
	private ApiGatewayPublishAPI publishAPI;
	
	// The array is empty, so no request parameter is kept from binding.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}
	
	// Both halves of the key are required path segments. A request that gives only one of them
	// falls to visit-by-api or visit-by-broker instead.
	@GetMapping(path = "/visit/{apiuid}/{brokeruid}")
	public ResponseEntity<?> visit(@PathVariable("apiuid") String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(publishAPI.get(apiuid, brokeruid));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(publishAPI.getAll());
	}
	
	@GetMapping(path = "/visit-by-api/{apiuid}")
	public ResponseEntity<?> visitByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(publishAPI.getByApi(apiuid));
	}
	
	@GetMapping(path = "/visit-by-broker/{brokeruid}")
	public ResponseEntity<?> visitByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(publishAPI.getByBroker(brokeruid));
	}
	
	// This overloads visitByBroker. The GET form above takes one broker uid; this POST form takes
	// a JSON array, which is read into a Set so that duplicates collapse, and calls the Set
	// overload of getByBroker.
	@PostMapping(path = "/visit-by-brokers")
	public ResponseEntity<?> visitByBroker(@RequestBody Set<String> brokeruids) {
		return ResponseEntity.ok(publishAPI.getByBroker(brokeruids));
	}
	
	// The audit uid template joins the body's two key parts with '&'. For example, apiuid a1 with
	// brokeruid b1 gives the template "${p1.apiuid}&${p1.brokeruid}" over those values. The audit
	// action is Add whichever branch the API takes.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/add-or-edit")
	public ResponseEntity<?> addOrEdit(@RequestBody PublishApiDTO dto) {
		return ResponseEntity.ok(publishAPI.addOrEdit(dto));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<PublishApiDTO> dtos) {
		return ResponseEntity.ok(publishAPI.batchAdd(dtos));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody PublishApiDTO dto) {
		return ResponseEntity.ok(publishAPI.edit(dto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<PublishApiDTO> dtos) {
		return ResponseEntity.ok(publishAPI.batchEdit(dtos));
	}
	
	// Although it can add records, the batch add-or-edit is recorded under the Edit action.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch add or edit")
	@PostMapping(path = "/batch-add-or-edit")
	public ResponseEntity<?> batchAddOrEdit(@RequestBody List<PublishApiDTO> dtos) {
		return ResponseEntity.ok(publishAPI.batchAddOrEdit(dtos));
	}
	
	// In the template, p1 is apiuid and p2 is brokeruid, in the order the parameters are declared,
	// so the uid matches the one the edit handler records.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}")
	@DeleteMapping(path = "/remove/{apiuid}/{brokeruid}")
	public ResponseEntity<?> remove(@PathVariable("apiuid") String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(publishAPI.remove(apiuid, brokeruid));
	}
	
	// The removal covers every broker linked to this API. The description embeds a
	// getApiGatewayApiName lookup on the path uid, with quickEvaluate set.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", 
			parameterDescription = "Remove by api [#{getApiGatewayApiName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-api/{apiuid}")
	public ResponseEntity<?> removeByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(publishAPI.removeByApi(apiuid));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", 
			parameterDescription = "Remove by broker [#{getStreamBrokerName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-broker/{brokeruid}")
	public ResponseEntity<?> removeByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(publishAPI.removeByBroker(brokeruid));
	}
}
