/*
 * Read-only REST endpoints under /connectionlibref-resource for ROLE_USER callers; each one
 * forwards to the injected ConnectionLibRefAPI and returns the result with status 200 as JSON or
 * XML.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ConnectionLibRefAPI;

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
@RestController
@RequestMapping(path = "/connectionlibref-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE }) 
public class ConnectionLibRefResource {
	
	@Autowired
	private ConnectionLibRefAPI api;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(api.getAll());
	}
	
	// catalog is a required query parameter, as in /visit-by-catalog?catalog=abc; Spring rejects a
	// request without it with 400 before the API is called.
	@GetMapping(path = "/visit-by-catalog")
	public ResponseEntity<?> visitConnectionLibRefByCatalog(@RequestParam String catalog) 
			throws SQLException {
		return ResponseEntity.ok(api.getByCatalog(catalog));
	}

}
