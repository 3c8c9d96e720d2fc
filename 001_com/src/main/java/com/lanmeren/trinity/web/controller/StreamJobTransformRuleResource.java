/*
 * Publishes one read endpoint that returns every transform rule from the injected API as a 200
 * response. Unlike the neighbouring controllers, it declares no binder setup and no audited
 * writes.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobTransformRuleAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobTransformRule")
@RestController
@RequestMapping(path = "/streamjobtransformrule-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class StreamJobTransformRuleResource {
	// Only dependency; the controller holds no state of its own.
	@Autowired
	private StreamJobTransformRuleAPI streamJobTransformRuleAPI;

	@GetMapping(path = "/get-all-streamjobtransformrules")
	public ResponseEntity<?> getAllStreamJobTransformRules() {
		return ResponseEntity.ok(streamJobTransformRuleAPI.getAllTransformRules());
	}
}
