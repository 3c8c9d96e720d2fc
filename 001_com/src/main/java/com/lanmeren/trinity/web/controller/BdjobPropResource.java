/*
 * Offers read-only REST access to bdjob property records for ROLE_USER callers. Both handlers
 * return the BdjobPropAPI result as a 200 response and pass any SQLException up to the framework.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BdjobPropAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/bdjobprop-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class BdjobPropResource {

	@Autowired
	private BdjobPropAPI api;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAllBdjobProp() throws SQLException {
		return ResponseEntity.ok(api.getAll());
	}
	
	// Unlike the path-based lookups elsewhere, the id comes from a query parameter. @RequestParam
	// is required by default, so a request without bdjobid is rejected with 400 before the API is
	// called.
	@GetMapping(path = "/visit-by-bdjobid")
	public ResponseEntity<?> visitBdjobPropByBdjobID(@RequestParam String bdjobid) throws SQLException {
		return ResponseEntity.ok(api.getByBdjobID(bdjobid));
	}
}
