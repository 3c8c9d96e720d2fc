/*
 * Drives the lifecycle of stream jobs on a broker: GET handlers return job lists, logs, statistics
 * and time-wheel tasks, while PUT and POST handlers start, register, stop, kill, unregister,
 * suspend, resume and publish jobs. Each handler forwards its path variables, and for two handlers
 * a request body, to the shared StreamBrokerConsumerAPI and wraps the result in a 200 response;
 * nothing is kept here between calls. Every state-changing handler carries @Auditing at HIGH
 * level, per-job ones with ${p2} as the uid and the broker-wide variants with ${p1}. Callers need
 * ROLE_USER for every handler.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerConsumerAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType="StreamBrokerConsumerWithJob")
@RestController
@RequestMapping(path="/streambroker-consumer-with-job-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamBrokerConsumerWithJobResource {
	// Single API bean behind every handler; nothing is cached or checked in between, so two
	// requests for the same job reach it independently.
	@Autowired
	StreamBrokerConsumerAPI brokerConsumerAPI;
	
	// An empty array leaves every field bindable; the request bodies here are read by message
	// converters, not bound field by field.
	@InitBinder
	  public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	  }

	// Read-only handlers like this one have no @Auditing, so only the PUT and POST operations
	// leave audit entries.
	@GetMapping(path = "/get-all/{brokeruid}")
	public ResponseEntity<?> getAll(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.getAll(brokeruid));
	}
	
	// Both uids reach getByJob unchanged; no check here ties the job to the broker.
	@GetMapping(path = "/get-by-job/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getByJob(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getByJob(brokeruid, jobuid));
	}
	
	@GetMapping(path = "/get-log/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getLog(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getLog(brokeruid, jobuid));
	}
	
	// logname is a single path segment, so a name containing a slash cannot be addressed through
	// this mapping.
	@GetMapping(path = "/get-log-by-name/{brokeruid}/{jobuid}/{logname}")
	public ResponseEntity<?> getLogByName(@PathVariable String brokeruid, @PathVariable String jobuid, @PathVariable String logname) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogByName(brokeruid, jobuid, logname));
	}
	
	@GetMapping(path = "/get-log-list/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getLogList(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getLogList(brokeruid, jobuid));
	}
	
	@GetMapping(path = "/get-statistic/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getStatistic(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getStatistic(brokeruid, jobuid));
	}
	
	@GetMapping(path = "/get-publish-statistic/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getPublishStatistic(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getPublishStatistic(brokeruid, jobuid));
	}
	
	@GetMapping(path = "/elapsed/{brokeruid}/{jobuid}")
	public ResponseEntity<?> elapsed(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.elapsed(brokeruid, jobuid));
	}

	@GetMapping(path = "/get-timewheel-task-by-job/{brokeruid}/{jobuid}")
	public ResponseEntity<?> getTimewheelTaskByJob(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.getTimewheelTaskByJob(brokeruid, jobuid));
	}
	
	// Carries the same annotation values as startWithRuntimeVariable below, so both kinds of start
	// produce audit entries that look alike.
	@Auditing(action = Action.Start, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Start #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/start/{brokeruid}/{jobuid}")
	public ResponseEntity<?> start(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.start(brokeruid, jobuid));
	}
	
	// The raw body text is taken as the runtime variable without parsing, so its format is
	// whatever the three-argument start expects; since @RequestBody is required by default, an
	// empty body is rejected before this runs.
	@Auditing(action = Action.Start, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Start #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PostMapping(path = "/start-with-runtimevariable/{brokeruid}/{jobuid}")
	public ResponseEntity<?> startWithRuntimeVariable(@PathVariable String brokeruid, @PathVariable String jobuid, @RequestBody String runtimeVariable) {
		return ResponseEntity.ok(brokerConsumerAPI.start(brokeruid, jobuid, runtimeVariable));
	}
	
	// Differs from startAllActive only in the API method called; both are audited as Start with
	// ${p1} as the uid.
	@Auditing(action = Action.Start, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Start all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/start-all/{brokeruid}")
	public ResponseEntity<?> startAll(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.startAll(brokeruid));
	}
	
	@Auditing(action = Action.Start, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Start all active jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/start-all-active/{brokeruid}")
	public ResponseEntity<?> startAllActive(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.startAllActive(brokeruid));
	}
	
	// The register group mirrors the start group: one handler per job, one for all jobs and one
	// for active jobs.
	@Auditing(action = Action.Register, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Register #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/register/{brokeruid}/{jobuid}")
	public ResponseEntity<?> register(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.register(brokeruid, jobuid));
	}
	
	@Auditing(action = Action.Register, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Register all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/register-all/{brokeruid}")
	public ResponseEntity<?> registerAll(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.registerAll(brokeruid));
	}
	
	@Auditing(action = Action.Register, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Register all active jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/register-all-active/{brokeruid}")
	public ResponseEntity<?> registerAllActive(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.registerAllActive(brokeruid));
	}
	
	// Calls killJob, not stop, yet is audited under Action.Stop like stop below; only the
	// description text, "Kill" versus "Stop", tells the two apart in audit records.
	@Auditing(action = Action.Stop, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Kill #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/kill/{brokeruid}/{jobuid}")
	public ResponseEntity<?> kill(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.killJob(brokeruid, jobuid));
	}
	
	@Auditing(action = Action.Stop, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Stop #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/stop/{brokeruid}/{jobuid}")
	public ResponseEntity<?> stop(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.stop(brokeruid, jobuid));
	}
	
	// Broker-wide stop is audited under the same Stop action as the per-job kill and stop, keyed
	// on ${p1} instead of ${p2}.
	@Auditing(action = Action.Stop, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Stop all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/stop-all/{brokeruid}")
	public ResponseEntity<?> stopAll(@PathVariable String brokeruid) { 
		return ResponseEntity.ok(brokerConsumerAPI.stopAll(brokeruid));
	}
	
	@Auditing(action = Action.Unregister, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Unregister #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/unregister/{brokeruid}/{jobuid}")
	public ResponseEntity<?> unregiser(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.unregister(brokeruid, jobuid));
	}
	
	@Auditing(action = Action.Unregister, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Unregister all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/unregister-all/{brokeruid}")
	public ResponseEntity<?> unregisterAll(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.unregisterAll(brokeruid));
	}
	
	// Which jobs are affected by suspend and suspend-all is decided by the API; nothing is
	// filtered here.
	@Auditing(action = Action.Suspend, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Suspend #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/suspend/{brokeruid}/{jobuid}")
	public ResponseEntity<?> suspend(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.suspend(brokeruid, jobuid));
	}
	
	@Auditing(action = Action.Suspend, level = Level.HIGH,parameterUid = "${p1}", parameterDescription = "Suspend all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/suspend-all/{brokeruid}")
	public ResponseEntity<?> suspendAll(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.suspendAll(brokeruid));
	}
	
	@Auditing(action = Action.Resume, level = Level.HIGH, parameterUid = "${p2}", parameterDescription = "Resume #{getStreamJobName('${p2}')} on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/resume/{brokeruid}/{jobuid}")
	public ResponseEntity<?> resume(@PathVariable String brokeruid, @PathVariable String jobuid) {
		return ResponseEntity.ok(brokerConsumerAPI.resume(brokeruid, jobuid));
	}
	
	@Auditing(action = Action.Resume, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Resume all jobs on #{getStreamBrokerName('${p1}')}", quickEvaluate = true)
	@PutMapping(path = "/resume-all/{brokeruid}")
	public ResponseEntity<?> resumeAll(@PathVariable String brokeruid) {
		return ResponseEntity.ok(brokerConsumerAPI.resumeAll(brokeruid));
	}
	
	// The audit expressions read the uids through getBrokeruid and getJobuid on the body, since
	// this handler has no path variables.
	@Auditing(action = Action.Publish, level = Level.HIGH, parameterUid = "${p1.getBrokeruid()}", parameterDescription = "Publish #{getStreamJobName('${p1.getJobuid()}')} on #{getStreamBrokerName('${p1.getBrokeruid()}')}", quickEvaluate = true)
	@PostMapping(path = "/publish")
	public ResponseEntity<?> publish(@RequestBody PublishJobDTO publishJob) {
		// Any value publish yields is not used; the client gets an empty 200 body on success, and
		// an exception from publish propagates to Spring's error handling instead.
		brokerConsumerAPI.publish(publishJob);
		return ResponseEntity.ok().build();
	}
}
