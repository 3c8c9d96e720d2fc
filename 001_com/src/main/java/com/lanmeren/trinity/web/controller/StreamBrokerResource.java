/*
 * Manages stored broker definitions: GET handlers list all brokers, activated brokers, one broker
 * by uid or the brokers of a cluster, a POST handler fetches a set by uids, and further handlers
 * add, edit and remove a broker. Each forwards to the injected StreamBrokerAPI and returns its
 * result as a 200 body; a SQLException from the API is not caught here and goes to Spring's
 * exception handling. Only the add, edit and remove handlers are audited.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="StreamBroker")
@RestController
@RequestMapping(path="/streambroker-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerResource {
	
	@Autowired
	private StreamBrokerAPI streamBrokerAPI;
	
	@InitBinder
	  public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	  }
	
	@GetMapping(path = "/visit-all-brokers")
	public ResponseEntity<?> visitAllBrokers() throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.getAllBroker());
	}
	

	@GetMapping(path = "/visit-activate-brokers")
	public ResponseEntity<?> visitActivateBrokers() throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.getActivateBroker());
	}
	
	@GetMapping(path = {"/visit-broker-by-brokeruid/{brokeruid}"} )
	public ResponseEntity<?> visitBrokerByUid(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.getBrokerByUid(brokeruid));
	}

	// The JSON array is read into a Set, so repeated uids collapse before the API sees them; for
	// example ["a","a","b"] arrives as two uids.
	@PostMapping(path = "/visit-brokers-by-brokeruids")
	public ResponseEntity<?> visitBrokersByUids(@RequestBody Set<String> brokeruids) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.getBrokerByUids(brokeruids));
	}
	
	// The path variable here is a cluster uid, not a broker uid, and it goes to
	// getBrokerByClusterUid unchanged.
	@GetMapping(path = {"/visit-brokers-by-clusteruid/{clusteruid}"} )
	public ResponseEntity<?> visitBrokersAliveByUid(@PathVariable String clusteruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.getBrokerByClusterUid(clusteruid));
	}
	
	// Audit uid and description are taken from the brokeruid and brokername properties of the body
	// as the client sent it.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.brokeruid}", parameterDescription = "${p1.brokername}")
	@PostMapping(path = {"/insert-broker"} )
	public ResponseEntity<?> insertBroker(@RequestBody BrokerDTO brokerDTO) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.insertBroker(brokerDTO));
	}
	
	// Both the path uid and the body go to the API; which uid applies if they differ is up to
	// editBrokerByUid.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.brokername}")
	@PostMapping(path = {"/edit-broker/{brokeruid}"} )
	public ResponseEntity<?> editBrokerByUid(@PathVariable String brokeruid, @RequestBody BrokerDTO brokerDTO) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.editBrokerByUid(brokeruid, brokerDTO));
	}
	
	// Removal is exposed as a GET with the broker uid in the path and is audited as Delete at HIGH
	// level with quickEvaluate set.
	@Auditing(action = Action.Delete, level = Level.HIGH,parameterUid = "${p1}", parameterDescription = "#{getStreamBrokerName('${q1}')}",quickEvaluate = true)
	@GetMapping(path = {"/remove-broker-by-brokeruid/{brokeruid}"} )
	public ResponseEntity<?> removeBrokerByUid(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerAPI.removeBrokerByUid(brokeruid));
	}


	
}
