/*
 * Serves current broker status records over HTTP. Each handler passes its request straight to the
 * injected StreamBrokerStatusAPI and wraps the result in a 200 response. Lookups cover all
 * records, one broker uid taken from the path, or a set of uids sent in the body. Changes cover
 * insert, edit of one broker's record, and removal by uid, and each of these carries an Auditing
 * annotation built from the broker uid and the status. The class holds no per-request state.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerStatusAPI;
import com.lanmeren.trinity.streamjob.db.model.BrokerStatusDTO;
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

@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "StreamBrokerStatus")
@RestController
@RequestMapping(path="/streambrokerstatus-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
public class StreamBrokerStatusResource {
	@Autowired
	private StreamBrokerStatusAPI streamBrokerStatusAPI;
	
	// With an empty disallowed list, no request field is excluded from binding for this
	// controller.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder) {
           binder.setDisallowedFields(new String[] {});
    }
	
	@GetMapping(path = "/visit-all-brokerstatus")
	public ResponseEntity<?> visitAllBrokerStatus() throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.getAllBrokerStatus());
	}
	
	@GetMapping(path = "/visit-brokerstatus-by-brokeruid/{brokeruid}")
	public ResponseEntity<?> visitBrokerStatusByUid(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.getBrokerStatusByUid(brokeruid));
	}
	
	// The uids arrive as a JSON or XML body bound to a Set, so duplicates collapse before the API
	// sees them. For example, a body of ["b1","b1","b2"] reaches the API as two uids.
	@PostMapping(path = "/visit-brokerstatus-by-brokeruids")
	public ResponseEntity<?> visitBrokerStatusByUids(@RequestBody Set<String> brokeruids) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.getBrokerStatusByUids(brokeruids));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1.brokeruid}",
			parameterDescription = "#{getStreamBrokerName('${p1.brokeruid}')}[${p1.status}]" )
	@PostMapping(path = "/insert-brokerstatus")
	public ResponseEntity<?> insertBrokerStatus(@RequestBody BrokerStatusDTO brokerStatusDTO) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.insertBrokerStatus(brokerStatusDTO));
	}
	
	// The broker uid comes from the path and the new values come from the body, and both go to the
	// API in one call. The audit templates read the uid from p1 and the status from p2.
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getStreamBrokerName('${p1}')}[${p2.status}]" )
	@PostMapping(path = "/edit-brokerstatus/{brokeruid}")
	public ResponseEntity<?> editBrokerStatusByUid(@PathVariable String brokeruid, @RequestBody BrokerStatusDTO brokerStatusDTO) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.editBrokerStatusByUid(brokeruid, brokerStatusDTO));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}", quickEvaluate=true,
			parameterDescription = "Remove Status [#{getStreamBrokerName('${p1}')}]" )
	@GetMapping(path = "/remove-brokerstatus-by-brokeruid/{brokeruid}")
	public ResponseEntity<?> removeBrokerStatusByUid(@PathVariable String brokeruid) throws SQLException {
		return ResponseEntity.ok(streamBrokerStatusAPI.removeBrokerStatusByUid(brokeruid));
	}	
}
