/*
 * Read-only endpoints under /plugincategorylist-resource, open to callers with ROLE_USER, that
 * return plugin category list records from PluginCategoryListAPI (either all of them or those for
 * one plugin name) as a 200 JSON or XML body, with no auditing.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginCategoryListAPI;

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
@RequestMapping(path = "/plugincategorylist-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginCategoryListResource {
	@Autowired
	private PluginCategoryListAPI pluginCategoryListAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException
	{		
		return ResponseEntity.ok(pluginCategoryListAPI.getAll());
	}
	
	// The plugin name comes from the required query parameter pluginname, as in ?pluginname=abc.
	// If it is omitted, Spring rejects the request with 400 before the API is called.
	@GetMapping(path = "/visit-plugincategorylists-by-pluginname")
	public ResponseEntity<?> visitPluginCateogryListsByPluginName(@RequestParam(name = "pluginname") String pluginName) throws SQLException
	{		
		return ResponseEntity.ok(pluginCategoryListAPI.getPluginCategoryListsByPluginName(pluginName));
	}
}
