/*
 * Reports license status for the stream feature. It exposes stream and cluster license validation,
 * the licensed job and broker counts, and whether those counts are capped. Every handler is a
 * no-argument pass-through to the injected API, except the two "with-count" variants, which
 * forward an integer from the path. The class declares no binder setup and no audited methods.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamLicenseCheckAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamLicenseCheck")
@RestController
@RequestMapping(path = "/stream-license-check-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamLicenseCheckResource {
	
	// Package-private injected field; it is the only collaborator, and the controller holds no
	// other state.
	@Autowired
	StreamLicenseCheckAPI streamLicenseCheckAPI;
	
	@GetMapping(path = "/validate-stream-license")
	public ResponseEntity<?> validateStreamLicense(){
		return ResponseEntity.ok(streamLicenseCheckAPI.validateStreamLicense());
	}
	
	@GetMapping(path = "/validate-cluster-license")
	public ResponseEntity<?> validateClusterLicense(){
		return ResponseEntity.ok(streamLicenseCheckAPI.validateClusterLicense());
	}
	
	// Returns the job count as the API reports it, with no conversion here.
	@GetMapping(path = "/get-job-license-count")
	public ResponseEntity<?> getJobLicenseCount(){
		return ResponseEntity.ok(streamLicenseCheckAPI.getJobLicenseCount());
	}
	
	@GetMapping(path = "/get-broker-license-count")
	public ResponseEntity<?> getBrokerLicenseCount(){
		return ResponseEntity.ok(streamLicenseCheckAPI.getBrokerLicenseCount());
	}
	
	// These cap checks take no count, so any comparison is made inside the API.
	@GetMapping(path = "/is-job-count-capped")
	public ResponseEntity<?> isJobCountCapped(){
		return ResponseEntity.ok(streamLicenseCheckAPI.isJobCountCapped());
	}
	
	@GetMapping(path = "/is-broker-count-capped")
	public ResponseEntity<?> isBrokerCountCapped(){
		return ResponseEntity.ok(streamLicenseCheckAPI.isBrokerCountCapped());
	}
	
	// The count comes from the path as a primitive int, so a non-numeric segment fails binding,
	// and the value is handed to the API unchanged.
	@GetMapping(path = "/is-job-count-capped-with-count/{count}")
	public ResponseEntity<?> isJobCountCappedWithCount(@PathVariable int count){
		return ResponseEntity.ok(streamLicenseCheckAPI.isJobCountCappedWithCount(count));
	}
	
	@GetMapping(path = "/is-broker-count-capped-with-count/{count}")
	public ResponseEntity<?> isBrokerCountCappedWithCount(@PathVariable int count){
		return ResponseEntity.ok(streamLicenseCheckAPI.isBrokerCountCappedWithCount(count));
	}

}
