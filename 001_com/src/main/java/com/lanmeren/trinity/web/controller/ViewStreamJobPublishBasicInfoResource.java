/*
 * Read-only endpoints that look up basic information on publish jobs through the injected API and
 * return each result in a 200 response, as JSON or XML. Each handler forwards at most one query
 * parameter unchanged. An SQLException from the API is not caught here: the controller advice
 * turns it into a 500 response.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.ViewPublishJobBasicInfoAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint requires the caller to hold ROLE_USER, checked before the handler runs.
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path= "/view-publish-job-basic-info-resource", produces = {
		MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class ViewStreamJobPublishBasicInfoResource {
	@Autowired
	private ViewPublishJobBasicInfoAPI viewPublishJobBasicInfoAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		// Returns whatever the API yields for all jobs, with no paging or filtering at this layer.
		return ResponseEntity.ok(viewPublishJobBasicInfoAPI.getAll());
	}
	
	@GetMapping(path = "/visit-by-jobuid")
	public ResponseEntity<?> visitPublishJobByJobUid(@RequestParam(name="jobuid") String jobuid) throws SQLException {
		// The jobuid query parameter is required by default, so a request without it is rejected
		// before the API is called.
		return ResponseEntity.ok(viewPublishJobBasicInfoAPI.getByJobUid(jobuid));
	}
	
	@GetMapping(path = "/visit-by-brokeruid")
	public ResponseEntity<?> visitPublishJobByBrokerUid(@RequestParam(name="brokeruid") String brokeruid) throws SQLException {
		return ResponseEntity.ok(viewPublishJobBasicInfoAPI.getByBrokerUid(brokeruid));
	}
	
	@GetMapping(path = "/visit-by-categoryuid")
	public ResponseEntity<?> visitPublishJobByCategoryUid(@RequestParam(name="category") String category) throws SQLException {
		// The query parameter is named category, not categoryuid as in the path, and its value is
		// passed on as the category uid.
		return ResponseEntity.ok(viewPublishJobBasicInfoAPI.getByCategoryUid(category));
	}
	

}
