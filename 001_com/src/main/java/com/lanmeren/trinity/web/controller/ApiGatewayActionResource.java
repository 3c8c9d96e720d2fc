/*
 * Exposes HTTP endpoints for reading, creating, editing and deleting action records that pair an
 * API uid with a broker uid. Each handler passes its path variables or request body unchanged to
 * the injected ApiGatewayActionAPI and wraps whatever comes back in a 200 response. Read handlers
 * carry no audit annotation, while each write handler has a HIGH-level @Auditing annotation naming
 * a uid or description template. Responses are written as JSON or XML, chosen by the request's
 * Accept header.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayActionAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiActionDTO;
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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "ApiGatewayAction")
@RestController
@RequestMapping(path = "/api-gateway-action-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class ApiGatewayActionResource {

	// The only collaborator, and every handler delegates to it, so any exception it throws
	// propagates out of the handler.
	@Autowired
	private ApiGatewayActionAPI actionAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// Called with no arguments, setDisallowedFields blocks no field. It affects only Spring's
		// query and form data binding, not the @RequestBody payloads, which go through message
		// converters.
		binder.setDisallowedFields();
	}

	
	@GetMapping(path = "/visit/{actionuid}")
	public ResponseEntity<?> visit(@PathVariable("actionuid") String actionuid) {
		// Whatever get returns, including null, is sent with status 200, so the client sees no 404
		// from this layer.
		return ResponseEntity.ok(actionAPI.get(actionuid));
	}

	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(actionAPI.getAll());
	}

	
	@GetMapping(path = "/visit-by-api/{apiuid}")
	public ResponseEntity<?> visitByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(actionAPI.getByApi(apiuid));
	}

	
	@GetMapping(path = "/visit-by-broker/{brokeruid}")
	public ResponseEntity<?> visitByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(actionAPI.getByBroker(brokeruid));
	}

	
	// Both segments are required, and their URL order (api, then broker) is the argument order
	// passed to getByApiAndBroker.
	@GetMapping(path = "/visit-by-api-and-broker/{apiuid}/{brokeruid}")
	public ResponseEntity<?> visitByApiAndBroker(@PathVariable("apiuid") String apiuid,
			@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(actionAPI.getByApiAndBroker(apiuid, brokeruid));
	}

	// The audit uid template refers to the body's apiuid and brokeruid fields joined by '&'.
	@Auditing(action = Action.Add, level=Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiActionDTO dto) {
		return ResponseEntity.ok(actionAPI.add(dto));
	}

	// A list has no single uid, so the audit entry carries only a fixed description. An empty list
	// is still forwarded to batchAdd.
	@Auditing(action = Action.Add, level=Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<ApiActionDTO> dtos) {
		return ResponseEntity.ok(actionAPI.batchAdd(dtos));
	}

	@Auditing(action = Action.Edit, level=Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiActionDTO dto) {
		return ResponseEntity.ok(actionAPI.edit(dto));
	}

	// retrycount is bound as an Integer from the path, so a non-numeric segment fails conversion
	// before this method runs. This is a PATCH of one value, unlike POST /edit, which sends a
	// whole DTO.
	@Auditing(action = Action.Edit, level=Level.HIGH, parameterUid = "${p1}")
	@PatchMapping(path = "/edit-retry-count/{actionuid}/{retrycount}")
	public ResponseEntity<?> editRetryCount(@PathVariable("actionuid") String actionuid,
			@PathVariable("retrycount") Integer retrycount) {
		return ResponseEntity.ok(actionAPI.editRetryCount(actionuid, retrycount));
	}

	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove/{actionuid}")
	public ResponseEntity<?> remove(@PathVariable("actionuid") String actionuid) {
		return ResponseEntity.ok(actionAPI.remove(actionuid));
	}

	// Only the uid arrives on this delete, so the description embeds a #{...} expression calling
	// getApiGatewayApiName instead of a body field, with quickEvaluate set.
	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription = "Remove by api [#{getApiGatewayApiName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-api/{apiuid}")
	public ResponseEntity<?> removeByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(actionAPI.removeByApi(apiuid));
	}

	// Same shape as removeByApi, but the description expression calls getStreamBrokerName on the
	// broker uid.
	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid="${p1}", parameterDescription = "Remove by broker [#{getStreamBrokerName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-broker/{brokeruid}")
	public ResponseEntity<?> removeByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(actionAPI.removeByBroker(brokeruid));
	}

	// The audit uid joins both path values with '&', the same api&broker form that add and edit
	// record.
	@Auditing(action = Action.Delete, level=Level.HIGH, parameterUid = "${p1}&${p2}")
	@DeleteMapping(path = "remove-by-api-and-broker/{apiuid}/{brokeruid}")
	public ResponseEntity<?> removeByApiAndBroker(@PathVariable("apiuid") String apiuid,
			@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(actionAPI.removeByApiAndBroker(apiuid, brokeruid));
	}

}
