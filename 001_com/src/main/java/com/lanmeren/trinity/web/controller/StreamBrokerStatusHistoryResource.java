/*
 * Exposes broker status history records over HTTP under one base path, passing every request to
 * the injected StreamBrokerStatusHistoryAPI and returning its result as the body of a 200
 * response. Reads return all records or the records of one broker. Writes insert one record, or
 * remove records by log id, by broker uid, or by a time value. Each write carries an Auditing
 * annotation whose templates draw on the broker uid, status or log id from the request. Apart from
 * the injected API the class keeps no state, and a SQLException from the API propagates out of
 * each handler unchanged.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerStatusHistoryAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusHistoryDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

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
 * Where Spring's secured-annotation checks are enabled, every endpoint here requires the ROLE_USER
 * authority. The produces list lets the request's Accept header choose JSON or XML output.
 */
@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "StreamBrokerStatusHistory")
@RestController
@RequestMapping(path="/streambrokerstatushistory-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
public class StreamBrokerStatusHistoryResource {
	@Autowired
	private StreamBrokerStatusHistoryAPI streamBrokerStatusHistoryAPI;
	
	// Gives each binder for this controller an empty list of disallowed fields, so no request
	// field is excluded from binding.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
           binder.setDisallowedFields(new String[] {});
    }
	
	@GetMapping(path = "/visit-all-brokerstatushistory")
	public ResponseEntity<?> visitAllBrokerStatusHistory() throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.getAllBrokerStatusHistory());
	}
	
	@GetMapping(path = "/visit-brokerstatushistory-by-brokeruid/{brokeruid}")
	public ResponseEntity<?> visitBrokerStatusHistoryByUid(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.getBrokerStatusHistoryByBroker(brokeruid));
	}
	
	// The audit description joins a broker-name lookup, keyed by the DTO's brokeruid, with the
	// DTO's status in brackets.
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1.brokeruid}",
			parameterDescription = "#{getStreamBrokerName('${p1.brokeruid}')}[${p1.status}]" )
	@PostMapping(path = "/insert-brokerstatushistory")
	public ResponseEntity<?> insertBrokerStatusHistory(@RequestBody BrokerStatusHistoryDTO brokerStatusHistoryDTO) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.insertBrokerStatusHistory(brokerStatusHistoryDTO));
	}
	
	// logid is required and bound as an Integer. A missing logid, or a value such as abc, is
	// rejected by Spring's binding with a 400 before the API is called.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", quickEvaluate=true,
			parameterDescription = "Remove log ${p1}" )
	@GetMapping(path = "/remove-brokerstatushistory-by-logid")
	public ResponseEntity<?> removeBrokerStatusHistoryByLogid(@RequestParam(name = "logid") Integer logid) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.removeBrokerStatusHistoryByLogid(logid));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", quickEvaluate=true,
			parameterDescription = "Remove logs of [#{getStreamBrokerName('${p1}')}]" )
	@GetMapping(path = "/remove-brokerstatushistory-by-brokeruid/{brokeruid}")
	public ResponseEntity<?> removeBrokerStatusHistoryByBroker(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.removeBrokerStatusHistoryByBroker(brokeruid));
	}
	
	// logtime reaches the API as the raw request string. Any parsing or format rule for it lies
	// with the API, not with this handler.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", quickEvaluate=true,
			parameterDescription = "Remove log before ${p1}" )
	@GetMapping(path = "/remove-brokerstatushistory-by-time")
	public ResponseEntity<?> removeBrokerStatusHistoryByTime(@RequestParam(name = "logtime") String logtime) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusHistoryAPI.removeBrokerStatusHistoryByTime(logtime));
	}
}
