/*
 * Exposes broker-level consumer operations over HTTP: each GET handler passes a broker uid, or a
 * protocol, ip and port, unchanged to the shared StreamBrokerConsumerAPI and returns that call's
 * result as a 200 body. No state is kept between requests. Every handler needs ROLE_USER and
 * answers in JSON or XML by content negotiation.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerConsumerAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="StreamBrokerConsumerWithBroker")
@RestController
@RequestMapping(path="/streambroker-consumer-with-broker-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerConsumerWithBrokerResource {
	@Autowired
	StreamBrokerConsumerAPI brokerConsumerAPI;
	
	// Tests a broker known by uid; the Java method name is overloaded just below, and Spring tells
	// the two apart only by their paths.
	@GetMapping(path = "/test-connection/{brokeruid}")
	public ResponseEntity<?> testConnection(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.testConnection(brokeruid));
	}
	
	// All three query parameters are required, so a request missing one is rejected before this
	// runs; a port that is not an integer fails conversion the same way.
	@GetMapping(path = "/test-connection-with-ip")
	public ResponseEntity<?> testConnection(@RequestParam(name = "protocol") String protocol,
			@RequestParam(name = "ip") String ip, @RequestParam(name = "port") Integer port) {
		return ResponseEntity.ok(brokerConsumerAPI.testConnection(protocol, ip, port));
	}

	
	@GetMapping(path = "/get-environment/{brokeruid}")
	public ResponseEntity<?> getEnvironment(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.getEnvironment(brokeruid));
	}
	
	@GetMapping(path = "/get-log/{brokeruid}")
	public ResponseEntity<?> getLog(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.getLog(brokeruid));
	}
	
	// Audited as a Load action at HIGH level; the uid placeholder and broker-name lookup in the
	// description are resolved by the auditing code, not here.
	@Auditing(action = Action.Load, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamBrokerName('${p1}')} : Load all", quickEvaluate = true)
	@GetMapping(path = "/load-all-xml/{brokeruid}")
	public ResponseEntity<?> loadAllXml(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.loadAllXml(brokeruid));
	}
	
	// One of only two audited handlers in this class; the plain GET lookups around it carry no
	// @Auditing.
	@Auditing(action = Action.Kill, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getStreamBrokerName('${p1}')} : Kill all", quickEvaluate = true)
	@GetMapping(path = "/kill-all/{brokeruid}")
	public ResponseEntity<?> killAll(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.killAll(brokeruid));
	}
	
	@GetMapping(path = "/get-performance/{brokeruid}")
	public ResponseEntity<?> getPerformance(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.getPerformance(brokeruid));
	}
}
