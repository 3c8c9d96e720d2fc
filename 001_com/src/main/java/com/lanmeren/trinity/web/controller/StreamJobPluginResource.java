package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobPluginAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamJobPluginHelpAPI;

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
 * This is a read-only controller with no audit entries, and every call requires ROLE_USER. Plugin
 * records and plugin help text are served by two separate APIs.
 */
@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/streamjobplugin-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class StreamJobPluginResource {

	@Autowired
	private StreamJobPluginAPI streamJobPluginAPI;

	// Only visitPluginHelpByPluginId uses this API. Every other handler goes through
	// streamJobPluginAPI.
	@Autowired
	private StreamJobPluginHelpAPI streamJobPluginHelpAPI;

    /**
     * Retrieve plugin by plugin ID.
     *
     * @param pluginid The ID of the plugin to retrieve.
     * @return The plugin details with 200 status.
     * @throws SQLException If there's a database error.
     */
	@GetMapping(path = "/visit-streamjobplugin-by-pluginid/{pluginid}")
	public ResponseEntity<?> visitPluginById(@PathVariable String pluginid) throws SQLException {
		return ResponseEntity.ok(streamJobPluginAPI.getPluginById(pluginid));
	}

	/**
	 * Retrieve plugin by plugin name.
	 *
	 * @param pluginname The name of the plugin to retrieve.
	 * @return The plugin details with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-streamjobplugin-by-pluginname/{pluginname}")
	public ResponseEntity<?> visitPluginbyPluginName(@PathVariable String pluginname) throws SQLException {
		// The name is bound from a single path segment, so a plugin name containing '/' cannot be
		// looked up through this mapping.
		return ResponseEntity.ok(streamJobPluginAPI.getPluginByPluginName(pluginname));
	}

	/**
	 * Retrieve all plugins.
	 *
	 * @return All plugins with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-all-streamjobplugins")
	public ResponseEntity<?> visitAllPlugins() throws SQLException {
		return ResponseEntity.ok(streamJobPluginAPI.getAllPlugins());
	}

	/**
	 * Retrieve plugins by type.
	 *
	 * @param plugintype The type of plugins to retrieve.
	 * @return The plugins with 200 status.
	 * @throws SQLException If there's a database error.
	 */

	@GetMapping(path = "/visit-streamjobplugins-by-plugintype/{plugintype}")
	public ResponseEntity<?> visitPluginsByPluginType(@PathVariable String plugintype) throws SQLException {
		return ResponseEntity.ok(streamJobPluginAPI.getPluginsByPluginType(plugintype));
	}

	/**
	 * Retrieve plugin help by plugin ID.
	 *
	 * @param pluginid The ID of the plugin to retrieve help information for.
	 * @return The plugin help details with 200 status.
	 * @throws SQLException If there's a database error.
	 */
	@GetMapping(path = "/visit-streamjobpluginhelp-by-pluginid/{pluginid}")
	public ResponseEntity<?> visitPluginHelpByPluginId(@PathVariable String pluginid) throws SQLException {
		// Help is looked up by plugin ID, not by name. The result is sent with status 200 whatever
		// the API returns.
		return ResponseEntity.ok(streamJobPluginHelpAPI.getPluginHelp(pluginid));
	}

}
