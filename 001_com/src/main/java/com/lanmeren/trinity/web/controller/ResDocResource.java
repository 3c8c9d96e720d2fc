/*
 * Returns resource documents for a module and language code from the injected ResDocAPI under
 * /resdoc-resource, in a 200 response as JSON or XML.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ResDocAPI;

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
@RequestMapping(path = "/resdoc-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
public class ResDocResource {

	@Autowired
	private ResDocAPI resDocAPI;

	@GetMapping(path = "/visit-by-module-langcode")
	public ResponseEntity<?> visitByModuleLangcode(@RequestParam final String module, @RequestParam final String langcode) throws SQLException {
		// Both module and langcode are required query parameters named after the Java parameters.
		// An SQLException from the API propagates.
		return ResponseEntity.ok(resDocAPI.getByModuleAndLangCode(module, langcode));
	}
}
