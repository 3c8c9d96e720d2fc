/*
 * Serves usage statistics for each pair of gateway API and stream broker through REST. Every
 * handler delegates straight to ApiGatewayStatisticAPI and wraps its return value in a 200
 * response. The class keeps no state besides that reference, and errors from the API are not
 * caught here. Reads go by the full pair, by API, by one broker, by a set of brokers, or return
 * everything. Writes add, edit and remove by the same composite key, and also remove in bulk by
 * API or by broker. Each write carries a HIGH-level Auditing annotation.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayStatisticAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiStatisticDTO;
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
 * Access, the path prefix, the JSON/XML output and the ApiGatewayStatistic audit target are
 * declared once here for every handler.
 */
@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/api-gateway-statistic-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@AuditingType(targetType = "ApiGatewayStatistic")
public class ApiGatewayStatisticResource {

	@Autowired
	private ApiGatewayStatisticAPI statisticAPI;
	
	// With no names listed, every request parameter still binds.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}
	
	// The record is found only when both path segments are present and match one pair.
	@GetMapping(path = "/visit/{apiuid}/{brokeruid}")
	public ResponseEntity<?> visit(@PathVariable("apiuid") String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(statisticAPI.get(apiuid, brokeruid));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(statisticAPI.getAll());
	}
	
	@GetMapping(path = "/visit-by-api/{apiuid}")
	public ResponseEntity<?> visitByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(statisticAPI.getByApi(apiuid));
	}
	
	@GetMapping(path = "/visit-by-broker/{brokeruid}")
	public ResponseEntity<?> visitByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(statisticAPI.getByBroker(brokeruid));
	}
	
	// The JSON array is read into a Set, so ["b1","b1"] queries one broker. The call goes to the
	// Set overload of getByBroker, the same method name the single-uid GET uses.
	@PostMapping(path = "/visit-by-brokers")
	public ResponseEntity<?> visitByBrokers(@RequestBody Set<String> brokeruids) {
		return ResponseEntity.ok(statisticAPI.getByBroker(brokeruids));
	}
	
	// The audit uid is built from the body's apiuid and brokeruid with '&' between them, so a bare
	// uid from either side stays distinct from the pair.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiStatisticDTO dto) {
		return ResponseEntity.ok(statisticAPI.add(dto));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<ApiStatisticDTO> dtos) {
		return ResponseEntity.ok(statisticAPI.batchAdd(dtos));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiStatisticDTO dto) {
		return ResponseEntity.ok(statisticAPI.edit(dto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<ApiStatisticDTO> dtos) {
		return ResponseEntity.ok(statisticAPI.batchEdit(dtos));
	}
	
	// The template reads p1 and p2 in declaration order, which is apiuid then brokeruid, matching
	// the order used by add and edit.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}")
	@DeleteMapping(path = "/remove/{apiuid}/{brokeruid}")
	public ResponseEntity<?> remove(@PathVariable("apiuid") String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(statisticAPI.remove(apiuid, brokeruid));
	}
	
	// Statistics for every broker under this API are removed. The description wraps a
	// getApiGatewayApiName lookup on the path value.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", 
			parameterDescription = "Remove by api [#{getApiGatewayApiName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-api/{apiuid}")
	public ResponseEntity<?> removeByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(statisticAPI.removeByApi(apiuid));
	}
	
	// This mirrors removeByApi for the broker side. The description uses a getStreamBrokerName
	// lookup on the path value.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", 
			parameterDescription = "Remove by broker [#{getStreamBrokerName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-broker/{brokeruid}")
	public ResponseEntity<?> removeByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(statisticAPI.removeByBroker(brokeruid));
	}
}
