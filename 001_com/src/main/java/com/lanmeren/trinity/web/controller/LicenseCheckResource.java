/*
 * Read-only REST endpoints for license state, each forwarding to a single LicenseCheckAPI method
 * and wrapping its return value in a 200 response. The controller keeps no state besides the
 * injected API, so its endpoints can be called in any order. The class-level path has no leading
 * slash, and Spring still maps it as a root segment. All endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.LicenseCheckAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "license-check-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class LicenseCheckResource {
	// Spring injects this field once and shares it across all requests.
	@Autowired
	private LicenseCheckAPI licenseCheckAPI;
	
	@GetMapping(path = "/get-license-status")
	public ResponseEntity<?> getLicenseStatus(){
		return ok(licenseCheckAPI.getLicenseStatus());
	}
	
	@GetMapping(path = "/check-dm-license")
	public ResponseEntity<?> checkDmLicense(){
		return ok(licenseCheckAPI.checkDmLicense());
	}
	
	@GetMapping(path = "/check-big-data-license")
	public ResponseEntity<?> checkBigDatalicense(){
		return ok(licenseCheckAPI.checkBigDataLicense());
	}
	
	// Returns the API's job license count as-is, with no comparison against current usage here.
	@GetMapping(path = "/check-job-license-count")
	public ResponseEntity<?> checkJobLicenseCount(){
		return ok(licenseCheckAPI.getJobLicenseCount());
	}
	
	@GetMapping(path = "/check-agent-license-count")
	public ResponseEntity<?> checkAgentLicenseCount(){
		return ok(licenseCheckAPI.getAgentLicenseCount());
	}
	
	// Uses no input, so any threshold applied comes entirely from the API.
	@GetMapping(path = "/check-job-count-is-capped")
	public ResponseEntity<?> checkJobCountIsCapped(){
		return ok(licenseCheckAPI.checkJobCountIsCapped());
	}
	
	// Lets the caller supply the count to test, for example
	// /check-job-count-is-capped-with-count/5 passes 5.
	@GetMapping(path = "/check-job-count-is-capped-with-count/{count}")
	public ResponseEntity<?> checkJobCountIsCappedWithCount(@PathVariable int count){
		return ok(licenseCheckAPI.checkJobCountIsCappedWithCount(count));
	}
	
	// The category uid is passed through unchanged to the category-scoped cap check.
	@GetMapping(path = "/check-job-count-is-capped-by-category/{categoryUid}")
	public ResponseEntity<?> checkJobCountIsCappedByCategory(@PathVariable String categoryUid){
		return ok(licenseCheckAPI.checkJobCountIsCappedByCategory(categoryUid));
	}
}
