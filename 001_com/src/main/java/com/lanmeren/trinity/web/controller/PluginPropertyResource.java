/*
 * Read-only endpoints under /pluginproperty-resource that return plugin properties from
 * PluginPropertyAPI, either all of them or those of one plugin id, as JSON or XML to callers with
 * ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginPropertyAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/pluginproperty-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginPropertyResource {
	@Autowired
	private PluginPropertyAPI pluginPropertyAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException
	{		
		return ResponseEntity.ok(pluginPropertyAPI.getAll());
	}
	
	// Although the method name mentions plugins, it calls getPropertiesByPluginId. The required
	// pluginid query parameter is passed through as a plain string, and a request without it gets
	// a 400.
	@GetMapping(path = "/visit-properties-by-pluginid")
	public ResponseEntity<?> visitPluginsByPluginId(@RequestParam(name = "pluginid") String pluginId) throws SQLException
	{		
		return ResponseEntity.ok(pluginPropertyAPI.getPropertiesByPluginId(pluginId));
	}
}
