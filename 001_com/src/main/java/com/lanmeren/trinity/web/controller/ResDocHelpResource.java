/*
 * Serves help documents under /resdoc-help-resource through the injected ResDocHelpAPI: all of
 * them, those for one language code, or those for a module and language code. The class carries
 * @AuditingType but no @Auditing handler, and none of its methods declares a checked exception.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.help.ResDocHelpAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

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

@RestController
@RequestMapping(path = "/resdoc-help-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
@AuditingType(targetType = "ResDocHelp")
public class ResDocHelpResource {

	@Autowired
	private ResDocHelpAPI resDocHelpApi;

	@InitBinder
	public void disAllowedFields(final WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(resDocHelpApi.getAll());
	}

	@GetMapping(path = "/visit-by-langcode")
	public ResponseEntity<?> visitByLangcode(@RequestParam final String langcode) {
		// The query parameter name comes from the Java parameter name, so renaming langcode here
		// renames the parameter clients must send. It is required, so omitting it gives 400.
		return ResponseEntity.ok(resDocHelpApi.getByLangcode(langcode));
	}

	@GetMapping(path = "/visit-by-module-and-langcode")
	public ResponseEntity<?> visitByModuleAndLangcode(@RequestParam final String module, @RequestParam final String langcode) {
		return ResponseEntity.ok(resDocHelpApi.getByModuleAndLangcode(module, langcode));
	}
}
