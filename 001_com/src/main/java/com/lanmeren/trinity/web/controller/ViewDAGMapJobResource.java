/*
 * Read-only endpoint under /view-dagmapjob-resource. It returns all entries from the injected
 * ViewDAGMapJobAPI to callers with ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ViewDAGMapJobAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/view-dagmapjob-resource", produces = { "application/json", "application/xml" })
public class ViewDAGMapJobResource {
	
	@Autowired
	private ViewDAGMapJobAPI viewDAGMapJobAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll()
			throws SQLException {
		// Any SQLException from getAll propagates to Spring's exception handling; otherwise the
		// list is returned with 200.
		return ResponseEntity.ok(viewDAGMapJobAPI.getAll());
	}

}
