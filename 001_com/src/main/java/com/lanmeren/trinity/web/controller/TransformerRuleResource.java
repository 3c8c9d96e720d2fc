/*
 * Lists every transformer rule through one GET endpoint that takes no parameters. The result of
 * TransformerRuleAPI.getAllTransformRule is passed back as a 200 response in JSON or XML to
 * callers with ROLE_USER, and any SQLException leaves the handler uncaught.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.TransformerRuleAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/transformer-rule-resource", produces = { "application/json", "application/xml" })
public class TransformerRuleResource {

	@Autowired
	private TransformerRuleAPI transAPI;

	@GetMapping(path = "/visit-all-transformer-rule")
	public ResponseEntity<?> visitAllTransformerRule() throws SQLException {
		return ResponseEntity.ok(transAPI.getAllTransformRule());
	}
}
