/*
 * Returns the current operating mode from OPModeAPI as JSON or XML in a 200 response, for callers
 * holding ROLE_USER. It is a read-only endpoint with no auditing.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.OPModeAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/opmode-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class OPModeResource {
	
	@Autowired
	private OPModeAPI opModeAPI;
	
	@GetMapping(path = "/visit-opmode")
	public ResponseEntity<?> visitOPMode() throws SQLException {
		
		// The value is forwarded unchanged, and any SQLException propagates to Spring's error
		// handling.
		var opMode = this.opModeAPI.getOPMode();
		
		return ResponseEntity.ok(opMode);
	}
	
}
