/*
 * Gives read-only access to connection views under /view-connection-resource, either as the full
 * list or as one entry looked up by connection uid. Both lookups are delegated to the injected
 * ViewConnectionAPI, and neither handler declares SQLException.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ViewConnectionAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/view-connection-resource", produces = { "application/json", "application/xml" })
public class ViewConnectionResource {
	
	@Autowired
	private ViewConnectionAPI connectionAPI;
	
	// Applies to binding in this controller only. Called with no names, it leaves the
	// disallowed-field list empty.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit-all-connection")
	public ResponseEntity<?> visitAllConnection() {
		return ResponseEntity.ok(connectionAPI.getAll());
	}
	
	@GetMapping(path = "/visit-by-connectionuid/{connectionuid}")
	public ResponseEntity<?> visitByConnectionuid(@PathVariable String connectionuid) {
		// The path uid goes straight to getByConnectionuid, and the result is wrapped in 200 OK
		// even when it is null.
		return ResponseEntity.ok(connectionAPI.getByConnectionuid(connectionuid));
	}

}
