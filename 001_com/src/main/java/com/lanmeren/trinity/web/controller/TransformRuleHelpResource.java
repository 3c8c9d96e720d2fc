/*
 * Serves help entries for transform rules, read from TransformRuleHelpAPI: either every entry, or
 * only those for one language code. The class carries an auditing annotation with target type
 * TransformRuleHelp, and neither handler declares SQLException.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.help.TransformRuleHelpAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "TransformRuleHelp")
@RestController
@RequestMapping(path = "/transformrule-help-resource", produces = { "application/json", "application/xml" })
public class TransformRuleHelpResource {
	
	@Autowired
	private TransformRuleHelpAPI transformRuleHelpAPI;
	
	// Runs before data binding for this controller's requests. Since no field names are passed,
	// the list of disallowed fields is empty.
	@InitBinder
    public void disAllowedFields(WebDataBinder binder){
        binder.setDisallowedFields();
    }
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(transformRuleHelpAPI.getAll());
	}
	
	// The query parameter name is taken from the Java parameter, so requests must send langcode.
	// It is required, so a request without it fails before getByLangcode is called.
	@GetMapping(path = "/visit-by-langcode")
	public ResponseEntity<?> visitByLangcode(@RequestParam String langcode) {
		return ResponseEntity.ok(transformRuleHelpAPI.getByLangcode(langcode));
	}
}
