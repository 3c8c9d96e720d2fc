/*
 * Answers license queries for users with ROLE_USER under lite-license-check-resource, returning
 * each result in a 200 response as JSON or XML. Two checks are fixed to false without consulting
 * anything. The rest forward to the injected JCSLiteLicenseCheckAPI, passing along an integer
 * count or a category uid from the path where the endpoint has one.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JCSLiteLicenseCheckAPI;

import java.sql.SQLException;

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
@RequestMapping(path = "lite-license-check-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JCSLiteLicenseCheckResource {

	@Autowired
	private JCSLiteLicenseCheckAPI jcsLiteLicenseCheckAPI;
	
	@GetMapping(path = "/check-dm-license")
	public ResponseEntity<?> checkDmLicense() {
		// Constant result: this endpoint answers false on every call and never touches
		// jcsLiteLicenseCheckAPI. The big-data check below does the same.
		return ResponseEntity.ok(false);
	}
	
	@GetMapping(path = "/check-big-data-license")
	public ResponseEntity<?> checkBigDatalicense() {
		return ResponseEntity.ok(false);
	}
	
	@GetMapping(path = "/check-job-license-count")
	public ResponseEntity<?> checkJobLicenseCount() {
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.getJobLicenseCount());
	}
	
	@GetMapping(path = "/check-agent-license-count")
	public ResponseEntity<?> checkAgentLicenseCount() {
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.getAgentLicenseCount());
	}
	
	@GetMapping(path = "/check-is-jcslite")
	public ResponseEntity<?> checkIsJCSLite() throws SQLException {
		// Only this handler and the by-category check declare SQLException, which propagates out
		// of the handler unhandled.
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.checkIsJCSLite());
	}
	
	@GetMapping(path = "/get-license-infos")
	public ResponseEntity<?> getLicenseInfos() {
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.getLicenseInfos());
	}
	
	@GetMapping(path = "/check-job-count-is-capped")
	public ResponseEntity<?> checkJobCountIsCapped() {
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.checkJobCountIsCapped());
	}
	
	@GetMapping(path = "/check-job-count-is-capped-with-count/{count}")
	public ResponseEntity<?> checkJobCountIsCappedWithCount(@PathVariable int count) {
		// The {count} segment must parse as an int. A value such as '12' reaches the API as 12,
		// while a non-numeric segment fails Spring's type conversion before this method runs.
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.checkJobCountIsCappedWithCount(count));
	}
	
	@GetMapping(path = "/check-job-count-is-capped-by-category/{categoryUid}")
	public ResponseEntity<?> checkJobCountIsCappedByCategory(@PathVariable String categoryUid) throws SQLException {
		return ResponseEntity.ok(jcsLiteLicenseCheckAPI.checkJobCountIsCappedByCategory(categoryUid));
	}
	
}
