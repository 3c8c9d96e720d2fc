/*
 * Lists every bdobj record through a single GET endpoint limited to ROLE_USER. The handler returns
 * BdobjAPI's result with status 200, and a SQLException propagates out of the handler.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BdobjAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/bdobj-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class BdobjResource {

	// The only dependency; the controller adds no logic of its own.
	@Autowired
	private BdobjAPI api;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAllBdobj() throws SQLException {
		return ResponseEntity.ok(api.getAll());
	}
}
