/*
 * Read-only endpoints under /plugin-resource that query plugins through PluginAPI (all of them, by
 * uid, name or type, a property by uid, and a license check over a set of ids) and fetch help
 * records through PluginHelpAPI. Each handler makes one call to one of the two field-injected APIs
 * and returns the result as a 200 JSON or XML body. ROLE_USER is required throughout.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginAPI;
import com.lanmeren.trinity.lib.api.PluginHelpAPI;

import java.sql.SQLException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@RestController
@RequestMapping(path = "/plugin-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginResource {
	@Autowired
	private PluginAPI pluginAPI;
	
	@Autowired
	private PluginHelpAPI pluginHelpAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.getAll());
	}
	
	// Accepts GET or POST. Spring binds every pluginid value into a Set, so
	// ?pluginid=a&pluginid=b&pluginid=a reaches isPluginLicenseValid as {a, b}, and a
	// comma-separated value such as a,b is split into the same two ids. The parameter is required,
	// so a request without it gets a 400.
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST}, path = "/is-plugin-license-valid")
	public ResponseEntity<?> visitPluginsByPluginIds(@RequestParam(name = "pluginid") Set<String> pluginIds) throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.isPluginLicenseValid(pluginIds));
	}
	
	@GetMapping(path = "/visit-plugin-by-pluginuid/{pluginUid}")
	public ResponseEntity<?> visitPluginByPluginUid(@PathVariable String pluginUid) throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.getPluginByPluginUid(pluginUid));
	}
	
	@GetMapping(path = "/visit-plugin-by-pluginname/{pluginName}")
	public ResponseEntity<?> visitPluginByPluginName(@PathVariable String pluginName) throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.getPluginByPluginName(pluginName));
	}
	
	@GetMapping(path = "/visit-plugin-by-plugintype/{pluginType}")
	public ResponseEntity<?> visitPluginByPluginType(@PathVariable String pluginType) throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.getPluginByType(pluginType));
	}
	
	// Marked @Deprecated but still mapped, so it keeps serving requests like the other handlers.
	@Deprecated
	@GetMapping(path = "/visit-plugin-property-by-pluginuid/{pluginUid}")
	public ResponseEntity<?> visitPluginPropertyByUid(@PathVariable String pluginUid) throws SQLException
	{		
		return ResponseEntity.ok(pluginAPI.getPluginPropertyByUid(pluginUid));
	}
	
	// The pluginid query parameter is passed unchanged to getPluginHelpByPluginUid, which is the
	// only PluginHelpAPI call in this class.
	@GetMapping(path = "/visit-pluginhelp-by-pluginid")
	public ResponseEntity<?> visitPluginHelpByPluginId(@RequestParam(name = "pluginid") String pluginId) throws SQLException
	{		
		return ResponseEntity.ok(pluginHelpAPI.getPluginHelpByPluginUid(pluginId));
	}
}
