/*
 * Read-only REST access to DIS configuration under /disconfig-resource for ROLE_USER callers. One
 * handler filters by module and the other returns everything; both delegate to the injected
 * DISConfigAPI and answer 200. The class is marked with audit type DisConfig, though neither
 * handler carries @Auditing.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.DISConfigAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "DisConfig")
@RestController
@RequestMapping(path = "/disconfig-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DisConfigResource {

	@Autowired
	private DISConfigAPI disconfigAPI;

	/**
	 * Retrieve DISConfig by module.
	 * 
	 * @param module
	 * @return
	 */
	@GetMapping(path = "/visit-disconfig-by-module")
	public ResponseEntity<?> visitDomainByDomainName(@RequestParam(name = "module") String module) throws SQLException {
		// module is a required query parameter bound by explicit name; ?module=x asks
		// getDisConfigByModule for x, and Spring answers 400 when module is missing.
		return ResponseEntity.ok(disconfigAPI.getDisConfigByModule(module));
	}

	/**
	 * Retrieve all DISConfigs.
	 * 
	 * @return
	 */
	@GetMapping(path = "/visit-all-disconfig")
	public ResponseEntity<?> visitAllDisConfigs() throws SQLException {
		// Takes no parameters and returns the API's full result in one response.
		return ResponseEntity.ok(disconfigAPI.getAllDisConfig());
	}
}
