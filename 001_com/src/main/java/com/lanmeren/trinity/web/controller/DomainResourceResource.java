/*
 * Read-only endpoints under /domainresource-resource that pass straight through to an injected
 * DomainResourceAPI and return its result with status 200, for ROLE_USER callers only; nothing
 * here is audited.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.DomainResourceAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * DomainResourceResource is exposed as a REST API resource. In this class, it
 * includes the following GET endpoints. '/visit-domainresources-by-domainuid'
 * '/visit-all-domainresources'
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/domainresource-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DomainResourceResource {

	// Injected by Spring, unlike DomainResource, which builds its API with new.
	@Autowired
	private DomainResourceAPI domainResourceAPI;
	
	// The uid arrives as a required query parameter named domainuid, for example ?domainuid=abc;
	// Spring rejects a request without it before this method runs.
	@GetMapping(path = "/visit-domainresources-by-domainuid")
	public ResponseEntity<?> visitDomainResourcesByDomainUid(@RequestParam(name="domainuid") String domainUid) throws SQLException {
		return ResponseEntity.ok(domainResourceAPI.getDomainResourcesByDomainUid(domainUid));
	}
	
	@GetMapping(path = "/visit-all-domainresources")
	public ResponseEntity<?> visitAllDomainResources() throws SQLException {
		return ResponseEntity.ok(domainResourceAPI.getAllDomainResources());
	}
}
