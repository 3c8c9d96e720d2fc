package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobPluginPropertyAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * These are read-only lookups, so there is no auditing or binder setup. Every call still requires
 * ROLE_USER, and the Accept header chooses JSON or XML.
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/streamjobpluginproperty-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class StreamJobPluginPropertyResource {

	@Autowired
	private StreamJobPluginPropertyAPI streamJobPluginPropertyAPI;

    /**
     * Retrieve plugin properties by plugin ID.
     *
     * @param pluginid The ID of the plugin to retrieve properties for.
     * @return The plugin properties with 200 status.
     * @throws SQLException If there's a database error.
     */
	@GetMapping(path = "/visit-streamjobpluginproperties-by-pluginid/{pluginid}")
	public ResponseEntity<?> visitPluginPropertiesByPluginId(@PathVariable String pluginid) throws SQLException {
		// pluginid is bound as a String, so any single path segment reaches the API unchanged.
		// Whatever the API returns, null included, goes out with status 200.
		return ResponseEntity.ok(streamJobPluginPropertyAPI.getPluginPropertiesbyPluginId(pluginid));
	}

	/**
	 * Retrieve all plugin properties.
	 *
	 * @return All plugin properties with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-all-streamjobpluginproperties")
	public ResponseEntity<?> visitAllPluginProperties() throws SQLException {
		// SQLException is not caught here and propagates to the caller.
		return ResponseEntity.ok(streamJobPluginPropertyAPI.getAllPluginProperties());
	}

}
