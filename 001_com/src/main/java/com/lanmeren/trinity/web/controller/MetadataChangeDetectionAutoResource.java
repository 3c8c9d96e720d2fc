/*
 * REST controller for automatic metadata change-detection settings, keyed by table uid, with add,
 * edit, remove and read operations. Unlike the other controllers, it builds its
 * MetadataChangeDetectionAutoAPI with new when the controller is created, so all requests share
 * that single instance. Add and edit take a JSON or XML DisScheduleDto and HTML-encode the API's
 * string result. All three changing operations are audited at MIDDLE level, and all endpoints need
 * ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetadataChangeDetectionAutoAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.DisScheduleDto;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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

@Secured("ROLE_USER")
@AuditingType(targetType = "MetadataChangeDetectionAuto")
@RestController
@RequestMapping(path = "/metadata-change-detection-auto-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetadataChangeDetectionAutoResource {

	// Created once per controller instance with new rather than injected, and package-private, so
	// it lives as long as the controller and serves every request.
	MetadataChangeDetectionAutoAPI autoAPI = new MetadataChangeDetectionAutoAPI();

	// Runs before binding for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// With no arguments the disallowed list stays empty.
		binder.setDisallowedFields();
	}

	// The audit description embeds the first argument inside the bracketed text.
	@Auditing (action = Action.Add, level = Level.MIDDLE, parameterDescription = "Add detection setting [${p1}]")
	@PostMapping(path = "/add-detection-setting", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE  })
	public ResponseEntity<?> addDetectionSetting(@RequestBody DisScheduleDto schedule) throws SQLException{
		// The API result passes through Encode.forHtml, so characters such as < and & reach the
		// client as entities like &lt; and &amp;.
		return ok(Encode.forHtml(autoAPI.addDetectionSetting(schedule)));
	}
	
	@Auditing (action = Action.Edit, level = Level.MIDDLE, parameterDescription = "Edit detection setting [${p1}]")
	@PostMapping(path = "/edit-detection-setting", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE  })
	public ResponseEntity<?> editDetectionSetting(@RequestBody DisScheduleDto schedule) throws SQLException{
		// Edit returns its result with the same HTML encoding as add.
		return ok(Encode.forHtml(autoAPI.updateDetectionSetting(schedule)));
	}

	// Audited as a Delete with the path table uid, even though the endpoint is mapped to GET
	// below.
	@Auditing (action = Action.Delete, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "Delete detection setting")
	@GetMapping(path = "/remove-detection-setting/{tableUid}")
	public ResponseEntity<?> removeDetectionSetting(@PathVariable String tableUid) throws SQLException{
		// The removal result is returned without HTML encoding, unlike add and edit.
		return ok(autoAPI.removeDetectionSetting(tableUid));
	}

	@GetMapping(path = "/visit-detection-setting/{tableUid}")
	public ResponseEntity<?> visitDetectionSetting(@PathVariable String tableUid) throws SQLException{
		// Reads the current setting for the table named in the path.
		return ok(autoAPI.getDetectionSetting(tableUid));
	}
	
}
