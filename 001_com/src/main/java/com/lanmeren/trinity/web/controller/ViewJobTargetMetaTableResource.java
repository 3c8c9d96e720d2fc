/*
 * Looks up the target meta-table views of one job under /view-jobtargetmetatable-resource, using a
 * job uid given as a query parameter. The lookup is delegated to the injected
 * ViewJobTargetMetaTableAPI.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ViewJobTargetMetaTableAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/view-jobtargetmetatable-resource", produces = { "application/json", "application/xml" })
public class ViewJobTargetMetaTableResource {
	
	@Autowired
	private ViewJobTargetMetaTableAPI viewJobTargetMetaTableAPI;
	
	// jobuid is a required query parameter, so a request without it gets 400 before
	// getViewJobTargetMetaTablesByJobUid runs.
	@GetMapping(path = "/visit-by-jobuid")
	public ResponseEntity<?> visitByJobUid(@RequestParam("jobuid") String jobUid)
			throws SQLException {
		return ResponseEntity.ok(viewJobTargetMetaTableAPI.getViewJobTargetMetaTablesByJobUid(jobUid));
	}

}
