/*
 * Serves the full list of stream-job plugin categories through one read-only endpoint, returning
 * the API's result in a 200 response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobPluginCategoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/streamjob-plugincategory-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class StreamJobPluginCategoryResource {
	@Autowired
	private StreamJobPluginCategoryAPI streamJobPluginCategoryAPI;

	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		// A SQLException from the API is not caught here and goes to Spring's exception handling
		// instead of a 200 response.
		return ResponseEntity.ok(streamJobPluginCategoryAPI.getAll());
	}

}
