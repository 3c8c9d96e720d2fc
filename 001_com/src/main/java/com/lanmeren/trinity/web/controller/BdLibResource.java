/*
 * Offers read-only REST lookups of bdlib records to users with ROLE_USER. Each handler calls
 * BdLibAPI and returns its result with status 200. A SQLException from the API is declared and
 * passed up rather than handled here.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BdLibAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/bdlib-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class BdLibResource {

	@Autowired
	private BdLibAPI api;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAllBdLib() throws SQLException {
		return ResponseEntity.ok(api.getAll());
	}
	
	// Without a name in the annotation, the path variable is matched by the parameter name
	// bdlibid, so renaming the parameter would change the binding.
	@GetMapping(path = "/visit-bdlibid/{bdlibid}")
	public ResponseEntity<?> visitBdLibByBdLibID(@PathVariable String bdlibid) throws SQLException {
		return ResponseEntity.ok(api.getByBdlibID(bdlibid));
	}
}
