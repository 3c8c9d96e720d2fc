/*
 * Serves log queries for broker jobs by passing path variables or a request body map straight to
 * StreamBrokerConsumerAPI and returning the result as a 200 body. GET handlers pick logs by
 * broker, job and, in one case, task uuid; POST handlers forward the whole map, so its keys are
 * interpreted only by the API. No handler carries @Auditing, although the class has an auditing
 * target type.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerConsumerAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.util.Map;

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
@AuditingType(targetType="StreamBrokerConsumerWithElasticSearch")
@RestController
@RequestMapping(path="/streambroker-consumer-with-elastic-search-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerConsumerWithElasticSearchResource {
	@Autowired
	StreamBrokerConsumerAPI brokerConsumerAPI;
	
	// Runs before binding for this controller; an empty array excludes no field names, and
	// @RequestBody maps are read by message converters rather than by this binder.
	@InitBinder
	  public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	  }

	

	// limitedrecord is passed as text with no numeric check, so a value like "abc" reaches the API
	// unchanged.
	@GetMapping(path = "/get-log-from-es/{brokeruid}/{jobuid}/{limitedrecord}")
	public ResponseEntity<?> getLogfromES(@PathVariable String brokeruid, @PathVariable String jobuid, @PathVariable String limitedrecord) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogfromES(brokeruid, jobuid, limitedrecord));
	}
	
	@GetMapping(path = "/get-log-by-taskuuid/{brokeruid}/{jobuid}/{taskuuid}/{limitedrecord}")
	public ResponseEntity<?> getLogByTaskuuid(@PathVariable String brokeruid, @PathVariable String jobuid,@PathVariable String taskuuid, @PathVariable String limitedrecord) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogByTaskuuid(brokeruid, jobuid, taskuuid, limitedrecord));
	}
	
	// Accepts any JSON object; no key is required or checked here, so the expected keys are
	// defined only by searchLogByKeyword in the API.
	@PostMapping(path = "/search-log-by-keyword")
	public ResponseEntity<?> searchLogByKeyword(@RequestBody Map<String, Object> data) {
		return ResponseEntity.ok(brokerConsumerAPI.searchLogByKeyword(data));
	}
	
	@PostMapping(path = "/get-log-by-sequence")
	public ResponseEntity<?> getLogBySequence(@RequestBody Map<String, Object> data) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogBySequence(data));
	}
	
	@PostMapping(path = "/get-log-list-by-jobuid")
	public ResponseEntity<?> getLogListByJobuid(@RequestBody Map<String, Object> data) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogListByJobuid(data));
	}
}
