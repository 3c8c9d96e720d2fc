/*
 * Serves read-only help entries for transform rules, filtered by rule type, by a set of types and
 * optionally by a language code. Each handler forwards its query parameters to the injected help
 * API and returns the result as a 200 response, with no auditing annotations on any method.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.help.StreamJobTransformRuleHelpAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamJobTransformRuleHelp")
@RestController
@RequestMapping(path = "/streamjobtransformrule-help-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE
})
public class StreamJobTransformRuleHelpResource {

	@Autowired
	private StreamJobTransformRuleHelpAPI sdmtrRuleHelpApi;

	// An empty disallowed-field list leaves request binding unrestricted.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disAllowedFields = new String[] {};
		binder.setDisallowedFields(disAllowedFields);
	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(sdmtrRuleHelpApi.getAll());
	}

	@GetMapping(path = "/visit-by-type")
	public ResponseEntity<?> visitByType(@RequestParam String type) {
		return ResponseEntity.ok(sdmtrRuleHelpApi.getByType(type));
	}

	// Repeated "type" query parameters are collected into a Set, so ?type=a&type=b&type=a reaches
	// the API as the two values a and b.
	@GetMapping(path = "/visit-by-types")
	public ResponseEntity<?> visitByTypes(@RequestParam(name = "type") Set<String> types) {
		return ResponseEntity.ok(sdmtrRuleHelpApi.getByTypes(types));
	}

	@GetMapping(path = "/visit-by-type-and-langcode")
	public ResponseEntity<?> visitByTypeAndLangcode(@RequestParam String type, @RequestParam String langcode) {
		return ResponseEntity.ok(sdmtrRuleHelpApi.getByTypeAndLangcode(type, langcode));
	}

	// Combines the multi-valued type filter with a single required langcode; if either is missing,
	// the request fails during binding.
	@GetMapping(path = "/visit-by-types-and-langcode")
	public ResponseEntity<?> visitByTypesAndLangcode(@RequestParam(name = "type") Set<String> types,
			@RequestParam String langcode) {
		return ResponseEntity.ok(sdmtrRuleHelpApi.getTypesAndLangcode(types, langcode));
	}

}
