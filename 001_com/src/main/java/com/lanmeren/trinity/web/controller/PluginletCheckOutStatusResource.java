/*
 * REST endpoints under /pluginletcheckoutstatus-resource that remove, create and read the
 * check-out status of one pluginlet, identified by the uid in the path, through
 * PluginletCheckOutStatusAPI. Remove and create are audited under the PluginletCheckOutStatus
 * target type with identical uid and description templates; the read is not audited. Only the
 * remove result is HTML-escaped before it is returned.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginletCheckOutStatusAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "PluginletCheckOutStatus")
@RestController
@RequestMapping(path = "/pluginletcheckoutstatus-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginletCheckOutStatusResource {
	@Autowired
	private PluginletCheckOutStatusAPI pluginletCheckOutStatusAPI;

	// The audit description is built from the path uid by the getPluginletDesc expression, and the
	// same uid serves as the audit uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getPluginletDesc('${p1}')}")
	@DeleteMapping(path = "/remove-status/{pluginletUid}")
	public ResponseEntity<?> removeStatus(@PathVariable String pluginletUid) throws SQLException
	{
		// Encode.forHtml takes only a String, so removeCheckOutStatus must return one. The body is
		// that text with HTML special characters escaped; for example, an ampersand arrives as
		// &amp;.
		return ResponseEntity.ok(Encode.forHtml(pluginletCheckOutStatusAPI.removeCheckOutStatus(pluginletUid)));
	}

	// Besides the path uid, this takes a required comment request parameter, and a request without
	// it gets a 400. The result of createCheckOutStatus is returned without escaping.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getPluginletDesc('${p1}')}")
	@PostMapping(path = "/create-status/{pluginletUid}")
	public ResponseEntity<?> createStatus(@PathVariable String pluginletUid, @RequestParam String comment) throws SQLException
	{
		return ResponseEntity.ok(pluginletCheckOutStatusAPI.createCheckOutStatus(pluginletUid, comment));
	}

	// Unaudited read of the current status for the path uid, returned as a JSON or XML body.
	@GetMapping(path = "/visit-status/{pluginletUid}")
	public ResponseEntity<?> visitStatus(@PathVariable String pluginletUid) throws SQLException
	{
		return ResponseEntity.ok(pluginletCheckOutStatusAPI.getCheckOutStatus(pluginletUid));
	}
}
