/*
 * A single read-only endpoint under /domain-variable-resource that hands the domainUid path
 * segment to an injected DomainVariableAPI and returns its variables with status 200, restricted
 * to ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.DomainVariableAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * DomainVariableResource is exposed as a REST API resource. In this class, it
 * includes the following GET endpoint. '/visit-variables-by-domainuid/{domainUid}'
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/domain-variable-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DomainVariableResource {
	// Field-injected by Spring, so DomainVariableAPI must be available as a bean in the context.
	@Autowired
	private DomainVariableAPI domainVariableAPI;
	
	// Takes only domainUid from the path; a SQLException from the lookup propagates uncaught.
	@GetMapping(path = "/visit-variables-by-domainuid/{domainUid}")
	public ResponseEntity<?> visitVariableByCategoryUidAndVarName(@PathVariable("domainUid") String domainUid) throws SQLException {
		return ResponseEntity.ok(domainVariableAPI.getVariablesByDomainUid(domainUid));
	}
}
