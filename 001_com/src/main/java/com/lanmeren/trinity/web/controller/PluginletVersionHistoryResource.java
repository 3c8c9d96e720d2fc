/*
 * Serves read-only version-history lookups for one pluginlet under
 * /pluginletversionhistory-resource. Each handler passes the required pluginletuid query parameter
 * to the injected PluginletVersionHistoryAPI and returns the result in a 200 response as JSON or
 * XML. Neither endpoint is audited, and both need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginletVersionHistoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/pluginletversionhistory-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@Secured("ROLE_USER")
public class PluginletVersionHistoryResource {

	@Autowired
	private PluginletVersionHistoryAPI pluginletVersionHistoryAPI;

	@GetMapping(path = "/visit-histories-by-pluginletuid")
	public ResponseEntity<?> visitHistoriesByPluginletUid(@RequestParam(name = "pluginletuid")final String pluginletUid) throws SQLException {
		return ResponseEntity.ok(pluginletVersionHistoryAPI.getHistoriesByPluginletUid(pluginletUid));
	}

	@GetMapping(path = "/visit-histories-ex-by-pluginletuid")
	public ResponseEntity<?> visitHistoriesExByPluginletUid(@RequestParam(name = "pluginletuid")final String pluginletUid) throws Exception {
		// Takes the same parameter as the plain history lookup but makes a separate API call that
		// may throw any Exception, not just SQLException. Either way, the exception propagates.
		return ResponseEntity.ok(pluginletVersionHistoryAPI.getHistoriesExByPluginletUid(pluginletUid));
	}
}
