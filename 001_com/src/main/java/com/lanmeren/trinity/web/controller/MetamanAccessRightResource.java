/*
 * Exposes two read-only endpoints over the access-right API, with JSON or XML output. One asks
 * whether a user holds a given right type on a target uid, and the other lists every access right.
 * Both return the API's result unchanged in a 200 response and let SQLException propagate.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetamanAccessRightAPI;
import com.lanmeren.trinity.lib.model.User;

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
@RequestMapping(path = "/metaman-accessright-resource", produces = { "application/json", "application/xml" })
public class MetamanAccessRightResource {

	@Autowired
	private MetamanAccessRightAPI metamanAccessRightAPI;
	
	@GetMapping(path = "/check-right")
	public ResponseEntity<?> checkMetamanRight(
		@RequestParam(name = "targetuid") String targetUid,
		@RequestParam(name = "righttype") Integer rightType,
		User user) throws SQLException {
		// The target uid and the numeric right type come from required query parameters, so a
		// missing value or a non-integer righttype fails binding before the API is called.
		return ResponseEntity.ok(metamanAccessRightAPI.checkMatamanRight(targetUid, user, rightType));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(metamanAccessRightAPI.getAllAccessRights());
	}

}
