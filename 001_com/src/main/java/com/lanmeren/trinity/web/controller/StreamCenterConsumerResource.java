/*
 * Offers read-only queries against a stream center through the injected StreamCenterConsumerAPI.
 * They cover a connection test, the center's environment, and performance data for all brokers,
 * for one broker now, or for one broker over a time range. Each handler returns the API result as
 * a 200 body. Unlike the sibling controllers, no handler declares a checked exception or an
 * Auditing annotation, and the class has no AuditingType.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamCenterConsumerAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured(value = { "ROLE_USER" })
@RestController
@RequestMapping(path="/streamcenter-consumer-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
public class StreamCenterConsumerResource {
	@Autowired
	StreamCenterConsumerAPI centerConsumerAPI;
	
	@GetMapping(path="/test-connection")
	public ResponseEntity<?> testConnection() {
		return ResponseEntity.ok(centerConsumerAPI.testConnection());
	}
	
	@GetMapping(path="/get-center-environment")
	public ResponseEntity<?> getCenterEnvironment(){
		return ResponseEntity.ok(centerConsumerAPI.getCenterEnvironment());
	}
	
	@GetMapping(path="/get-all-performance")
	public ResponseEntity<?> getAllPerformance() {
		return ResponseEntity.ok(centerConsumerAPI.getAllPerformance());
	}
	
	@GetMapping(path="/get-current-performance")
	public ResponseEntity<?> getCurrentPerformance(@RequestParam("brokeruid") String brokeruid) {
		return ResponseEntity.ok(centerConsumerAPI.getCurrentPerformance(brokeruid));
	}
	
	// All three parameters are required. startTime and endTime pass through as raw strings, so
	// their format and their order relative to each other are left to the API.
	@GetMapping(path="/get-performance-by-time")
	public ResponseEntity<?> getPerformanceByTime(@RequestParam("brokeruid") String brokeruid, @RequestParam("starttime") String startTime, @RequestParam("endtime") String endTime) {
		return ResponseEntity.ok(centerConsumerAPI.getPerformanceByTime(brokeruid, startTime, endTime));
	}
}
