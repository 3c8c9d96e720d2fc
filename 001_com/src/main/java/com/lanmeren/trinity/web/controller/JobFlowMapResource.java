/*
 * Creates, edits and reads job flow maps over HTTP by delegating to JobFlowMapAPI. Create and edit
 * each take one JobFlowMapDTO body and are audited as HIGH-level actions whose expressions read
 * the DTO's getJobflowuid(). Both return the API's string result HTML-encoded. The two read
 * endpoints return either every map or the map for one flow uid, serialised without encoding.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JobFlowMapAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.JobFlowMapDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "JobFlowMap")
@RestController
@RequestMapping(path = "/job-flow-map-resource",
		produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class JobFlowMapResource {
	// Injected service behind every endpoint; the controller keeps no state between requests.
	@Autowired
	private JobFlowMapAPI jobFlowMapApi;

	// No field names are given, so the disallowed list is empty and binding excludes nothing.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	/**
	 * Create a new flow map.
	 *
	 * @return ResponseEntity with the HTML-encoded result
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH,
			parameterUid = "${p1.getJobflowuid()}",
			parameterDescription = "#{getJobFlowDesc('${p1.getJobflowuid()}')}")
	@PostMapping(path = "/create-jobflow-map",
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createJobFlowMap(@RequestBody JobFlowMapDTO jobFlowMapDTO) throws SQLException {

		// Encode.forHtml escapes the string returned by createJobFlowMap, so a message echoing DTO
		// text such as "a&b" is returned as "a&amp;b".
		return ResponseEntity.ok(Encode.forHtml(jobFlowMapApi.createJobFlowMap(jobFlowMapDTO)));
	}

	/**
	 * Edit a flow map.
	 *
	 * @return ResponseEntity with the HTML-encoded result
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH,
			parameterUid = "${p1.getJobflowuid()}",
			parameterDescription = "#{getJobFlowDesc('${p1.getJobflowuid()}')}")
	@PostMapping(path = "/edit-jobflow-map",
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editJobFlowMap(@RequestBody JobFlowMapDTO jobFlowMapDTO) throws SQLException {

		// The edit endpoint calls updateJobFlowMap, and its result gets the same HTML encoding as
		// the create response.
		return ResponseEntity.ok(Encode.forHtml(jobFlowMapApi.updateJobFlowMap(jobFlowMapDTO)));
	}

	/**
	 * Visit all flow maps.
	 *
	 * @return ResponseEntity with all flow maps
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-all-flow-maps")
	public ResponseEntity<?> visitAllFlowMaps() throws SQLException {

		// Takes no parameters and is not audited; the full collection comes back in one response,
		// so its size grows with the number of stored maps.
		return ResponseEntity.ok(jobFlowMapApi.getAllFlowMaps());
	}

	/**
	 * Visit the flow map with the given flow UID.
	 *
	 * @return ResponseEntity with the matching flow map
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-flow-map-by-flowuid/{flowMapUid}")
	public ResponseEntity<?> visitFlowByFlowUid(@PathVariable String flowMapUid) throws SQLException {

		// The path variable is named flowMapUid but is passed to getFlowMapByFlowUid unchanged as
		// the flow uid.
		return ResponseEntity.ok(jobFlowMapApi.getFlowMapByFlowUid(flowMapUid));
	}
}
