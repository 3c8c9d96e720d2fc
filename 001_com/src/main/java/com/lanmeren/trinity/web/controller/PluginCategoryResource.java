/*
 * Single read-only endpoint, GET /plugincategory-resource/visit-all, that requires ROLE_USER and
 * returns whatever PluginCategoryAPI.getAll yields as a 200 JSON or XML body, letting any
 * SQLException propagate to Spring.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginCategoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/plugincategory-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginCategoryResource {
	@Autowired
	private PluginCategoryAPI pluginCategoryAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException
	{		
		return ResponseEntity.ok(pluginCategoryAPI.getAll());
	}
}
