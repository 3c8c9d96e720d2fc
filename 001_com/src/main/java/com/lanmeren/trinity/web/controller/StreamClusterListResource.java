/*
 * Maintains the links between a cluster uid and a set of broker uids through the injected
 * StreamClusterListAPI. It offers one lookup by cluster uid and a pair of create and remove calls,
 * each taking a cluster uid and a list of broker uids. Create and remove return an empty 200 once
 * the API call finishes without throwing, and both carry Auditing annotations. The class is marked
 * @Deprecated.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamClusterListAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "StreamClusterList")
@RestController
@RequestMapping(path="/clusterlist-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
@Deprecated
public class StreamClusterListResource {
	@Autowired
	private StreamClusterListAPI clusterListAPI;
	
	@GetMapping(path = "/visit-by-clusteruid")
	public ResponseEntity<?> visitByClusterUid(@RequestParam(name = "clusteruid") String clusterUid) throws SQLException {
		return ResponseEntity.ok(this.clusterListAPI.getByClusterUid(clusterUid));
	}
	
	// brokeruid binds to a List, so it may be repeated or comma-separated. For example,
	// ?clusteruid=c1&brokeruid=b1&brokeruid=b2 and ?clusteruid=c1&brokeruid=b1,b2 both yield [b1,
	// b2]. Nothing from the API call is returned, and the response has no body.
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}" )
	@PostMapping(path = "/create-clusterlist")
	public ResponseEntity<?> createClusterList(@RequestParam(name = "clusteruid") String clusteruid, @RequestParam(name = "brokeruid") List<String> brokerUids) throws SQLException {
		this.clusterListAPI.createClusterListByBrokerUid(clusteruid, brokerUids);
		return ResponseEntity.ok().build();
	}
	
	// Takes the same inputs as createClusterList but is mapped to HTTP DELETE. Callers must use
	// that method and send both parameters as request parameters.
	@Auditing(action = Action.Delete, level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "${p2}" )
	@DeleteMapping(path = "/remove-clusterlist")
	public ResponseEntity<?> removeMutexJob(@RequestParam(name = "clusteruid") String clusteruid, @RequestParam(name = "brokeruid") List<String> brokerUids) throws SQLException {
		this.clusterListAPI.deleteClusterListByBrokerUid(clusteruid, brokerUids);
		return ResponseEntity.ok().build();
	}
}
