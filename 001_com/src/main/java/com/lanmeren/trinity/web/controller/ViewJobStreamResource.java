/*
 * Returns the view linking a parent job to one stream job under /view-jobstream-resource. Both
 * uids are taken as query parameters and passed to the injected ViewJobStreamAPI. A missing row is
 * reported as 404 rather than as an empty 200.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ViewJobStreamAPI;

import java.sql.SQLException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/view-jobstream-resource", produces = { "application/json", "application/xml" })
public class ViewJobStreamResource {

	@Autowired
	private ViewJobStreamAPI viewJobStreamAPI;

	@GetMapping(path = "/visit-by-parentjobuid-and-streamjobuid")
	public ResponseEntity<?> visitByParentJobUidAndStreamJobUid(@RequestParam("parentjobuid") String parentJobUid,
			@RequestParam("streamjobuid") String streamJobUid) throws SQLException {
		// ResponseEntity.of turns an empty Optional into 404 with no body. A null from the API
		// therefore becomes 404, and any other value becomes 200 with that value as the body.
		return ResponseEntity
				.of(Optional.ofNullable(viewJobStreamAPI.getByParentJobUidAndStreamJobUid(parentJobUid, streamJobUid)));
	}

}
