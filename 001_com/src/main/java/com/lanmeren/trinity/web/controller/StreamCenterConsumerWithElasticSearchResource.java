/*
 * Serves current and historical performance data for brokers and their jobs. Each handler forwards
 * to an ELK-named method of the injected StreamCenterConsumerAPI and returns its result as a 200
 * body. Current queries take one broker uid or a list of broker uids, and can be narrowed by a
 * list of job uids. History queries also take an interval, a start date and an end date, all
 * passed through as strings. Lists of uids arrive in a request body, while single values arrive as
 * query parameters or a path variable. The class carries an AuditingType, but none of its methods
 * has an Auditing annotation.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamCenterConsumerAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured(value = { "ROLE_USER" })
@AuditingType(targetType = "StreamCenterConsumerWithElasticSearch")
@RestController
@RequestMapping(path="/streamcenter-consumer-with-elastic-search-resource", produces = {MediaType.APPLICATION_JSON_VALUE,MediaType.APPLICATION_XML_VALUE})
public class StreamCenterConsumerWithElasticSearchResource {
	@Autowired
	StreamCenterConsumerAPI centerConsumerAPI;
		
	@GetMapping(path="/get-job-current-performances-by-broker/{brokeruid}")
	public ResponseEntity<?> getJobCurrentPerformancesByBroker(@PathVariable String brokeruid) {
		return ResponseEntity.ok(centerConsumerAPI.getJobCurrentELKPerformancesByBroker(brokeruid));
	}
	
	// The broker uid is a required query parameter and the job uids come as a body list. A List
	// keeps order and duplicates as sent, so ["j1","j1"] reaches the API as two entries.
	@PostMapping(path="/get-job-current-performances-by-broker-with-job-list")
	public ResponseEntity<?> getJobCurrentPerformancesByBrokerWithJobList(@RequestParam(name="brokeruid")String brokeruid, @RequestBody List<String> jobuids) {
		return ResponseEntity.ok(centerConsumerAPI.getJobCurrentELKPerformancesByBrokerWithJobList(brokeruid, jobuids));
	}
	
	@GetMapping(path="/get-all-broker-current-performances")
	public ResponseEntity<?> getAllBrokerCurrentPerformances() {
		return ResponseEntity.ok(centerConsumerAPI.getAllBrokerCurrentELKPerformances());
	}
	
	@PostMapping(path="/get-broker-current-performances-with-broker-list")
	public ResponseEntity<?> getBrokerCurrentPerformancesWithBrokerList(@RequestBody List<String> brokeruids) {
		return ResponseEntity.ok(centerConsumerAPI.getBrokerCurrentELKPerformancesWithBrokerList(brokeruids));
	}
	
	// Although this is mapped to POST, it reads no body. All four inputs are required request
	// parameters, so they must appear in the query string or in form data, and a missing one gives
	// a 400.
	@PostMapping(path="/get-job-history-performances-by-broker")
	public ResponseEntity<?> getJobHistoryPerformancesByBroker(@RequestParam(name="brokeruid")String brokeruid, @RequestParam(name="interval")String interval, @RequestParam(name="startDate")String startDate, @RequestParam(name="endDate")String endDate) {
		return ResponseEntity.ok(centerConsumerAPI.getJobHistoryELKPerformancesByBroker(brokeruid, interval, startDate, endDate));
	}
	
	// The API receives the job list first and the broker uid second. This is the reverse of the
	// order used by the current-performance job-list call above, so keep it when changing either
	// call.
	@PostMapping(path="/get-job-history-performances-by-broker-with-job-list")
	public ResponseEntity<?> getJobHistoryPerformancesByBrokerWithJobList(@RequestBody List<String> jobuids, @RequestParam(name="brokeruid")String brokeruid, @RequestParam(name="interval")String interval, @RequestParam(name="startDate")String startDate, @RequestParam(name="endDate")String endDate) {
		return ResponseEntity.ok(centerConsumerAPI.getJobHistoryELKPerformancesByBrokerWithJobList(jobuids, brokeruid, interval, startDate, endDate));
	}
	
	// Like the per-broker history query, this reads no body despite the POST mapping: interval,
	// startDate and endDate are all required request parameters.
	@PostMapping(path="/get-all-broker-history-performances")
	public ResponseEntity<?> getAllBrokerHistoryPerformances(@RequestParam(name="interval")String interval, @RequestParam(name="startDate")String startDate, @RequestParam(name="endDate")String endDate) {
		return ResponseEntity.ok(centerConsumerAPI.getAllBrokerHistoryELKPerformances(interval, startDate, endDate));
	}
	
	// The broker list comes from the body and the time window from query parameters, and they are
	// forwarded in that order.
	@PostMapping(path="/get-broker-history-performances-with-broker-list")
	public ResponseEntity<?> getBrokerHistoryPerformancesWithBrokerList(@RequestBody List<String> brokeruids, @RequestParam(name="interval")String interval, @RequestParam(name="startDate")String startDate, @RequestParam(name="endDate")String endDate) {
		return ResponseEntity.ok(centerConsumerAPI.getBrokerHistoryELKPerformancesWithBrokerList(brokeruids, interval, startDate, endDate));
	}
}
