/*
 * Exposes API gateway action history under /api-gateway-action-history-resource, handing each
 * lookup or removal to the injected ApiGatewayActionHistoryAPI and returning its result as a 200
 * body. Reads are not audited, while add and every remove variant carry @Auditing with a record
 * uid built from path values, DTO fields or the date. Removal can target one action, an API, a
 * broker, an API and broker pair, or a date.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayActionHistoryAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiActionHistoryDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.Date;

import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * ROLE_USER is required for every handler, and audit records are typed ApiGatewayActionHistory.
 */
@Secured(value = {"ROLE_USER"})
@AuditingType(targetType = "ApiGatewayActionHistory")
@RestController
@RequestMapping(path = "/api-gateway-action-history-resource", produces = {"application/json", "application/xml"})
public class ApiGatewayActionHistoryResource {

	@Autowired
	private ApiGatewayActionHistoryAPI historyAPI;

	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
        // With no field names given, the disallowed list is empty, so binding is not restricted by
        // field name.
        binder.setDisallowedFields();
    }

	@GetMapping(path = "/visit/{actionuid}")
	public ResponseEntity<?> visit(@PathVariable("actionuid") String actionuid) {
		return ResponseEntity.ok(historyAPI.get(actionuid));
	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(historyAPI.getAll());
	}

	@GetMapping(path = "/visit-by-api/{apiuid}")
	public ResponseEntity<?> visitByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(historyAPI.getByApi(apiuid));
	}

	@GetMapping(path = "/visit-by-broker/{brokeruid}")
	public ResponseEntity<?> visitByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(historyAPI.getByBroker(brokeruid));
	}

	// Both uids come from path segments in API-then-broker order, which matches the argument order
	// of getByApiAndBroker.
	@GetMapping(path = "/visit-by-api-and-broker/{apiuid}/{brokeruid}")
	public ResponseEntity<?> visitByApiAndBroker(@PathVariable("apiuid") String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(historyAPI.getByApiAndBroker(apiuid, brokeruid));
	}

	// The audit uid joins the DTO's apiuid and brokeruid with &, for example "a1&b1".
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.brokeruid}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiActionHistoryDTO dto) {
		return ResponseEntity.ok(historyAPI.add(dto));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove/{actionuid}")
	public ResponseEntity<?> remove(@PathVariable("actionuid")  String actionuid) {
		return ResponseEntity.ok(historyAPI.remove(actionuid));
	}

	// The record uid is the API uid, and the description passes ${q1} to getApiGatewayApiName,
	// with quickEvaluate set.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by api [#{getApiGatewayApiName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-api/{apiuid}")
	public ResponseEntity<?> removeByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(historyAPI.removeByApi(apiuid));
	}

	// Same audit shape as remove-by-api, but the description goes through getStreamBrokerName.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by broker [#{getStreamBrokerName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-broker/{brokeruid}")
	public ResponseEntity<?> removeByBroker(@PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(historyAPI.removeByBroker(brokeruid));
	}

	// The record uid uses the same apiuid&brokeruid form as add, so entries for a pair can be
	// matched up.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}")
	@DeleteMapping(path = "remove-by-api-and-broker/{apiuid}/{brokeruid}")
	public ResponseEntity<?> removeByApiAndBroker(@PathVariable("apiuid")  String apiuid, @PathVariable("brokeruid") String brokeruid) {
		return ResponseEntity.ok(historyAPI.removeByApiAndBroker(apiuid, brokeruid));
	}

	// date binds to java.sql.Date, whose valueOf parses yyyy-mm-dd text such as a request value of
	// the form date=YYYY-MM-DD; the record uid is that date.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by date")
	@DeleteMapping(path = "remove-by-date")
	public ResponseEntity<?> removeByDate(@RequestParam(name = "date") Date date) {
		return ResponseEntity.ok(historyAPI.removeByDate(date));
	}

}
