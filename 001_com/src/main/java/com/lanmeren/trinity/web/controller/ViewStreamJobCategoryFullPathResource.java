/*
 * Serves full category paths for stream jobs under /view-streamjob-category-full-path-resource. It
 * returns all of them, the path of one category uid given in the URL, or the paths of several uids
 * posted as a body. Each call delegates to the injected ViewStreamJobCategoryFullPathAPI and
 * returns its result with 200.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.ViewStreamJobCategoryFullPathAPI;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/view-streamjob-category-full-path-resource", produces = { "application/json", "application/xml" })
public class ViewStreamJobCategoryFullPathResource {

	@Autowired
	private ViewStreamJobCategoryFullPathAPI viewStreamJobCategoryFullPathAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(viewStreamJobCategoryFullPathAPI.getAll());
	}
	// Returns the full path of the single category named in the URL, as given by getByCategoryUid.
	@GetMapping(path = "/visit-full-path-by-categoryuid/{categoryuid}")
	public ResponseEntity<?> visitStreamJobFullPathByJobUid(@PathVariable String categoryuid)
			throws SQLException {
		return ResponseEntity.ok(viewStreamJobCategoryFullPathAPI.getByCategoryUid(categoryuid));
	}
	
	// Uses POST so that a whole collection of uids can travel in the body. Because the body binds
	// to a Set, a posted array such as ["a","a","b"] reaches getByCategoryUids as the two uids a
	// and b.
	@PostMapping(path = "/visit-full-path-by-categoryuids")
	public ResponseEntity<?> visitStreamJobFullPathByCategoryuids(@RequestBody Set<String> categoryuids)
			throws SQLException {
		return ResponseEntity.ok(viewStreamJobCategoryFullPathAPI.getByCategoryUids(categoryuids));
	}

}
