/*
 * Serves read-only HTTP lookups of stream-job plugin runtime variables by passing each request's
 * input straight to the injected StreamJobPluginRuntimeVariableAPI and returning its result in a
 * 200 response. Lookups can be by one plugin id in the path, by a set of ids in a POST body, or
 * over all plugins.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamJobPluginRuntimeVariableAPI;

import java.util.Set;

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

/**
 * Set on the class, so every endpoint here needs ROLE_USER; the body is written as JSON or XML,
 * whichever the request's Accept header allows.
 */
@Secured({ "ROLE_USER" })
@RestController
@RequestMapping(path = "/streamjobpluginruntimevariable-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class StreamJobPluginRuntimeVariableResource {
	@Autowired
	private StreamJobPluginRuntimeVariableAPI runtimeVariableAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}
	
	@GetMapping(path = "/visit-streamjobpluginruntimevariables-by-pluginid/{pluginid}")
	public ResponseEntity<?> visitPluginRuntimeVariableByPluginId(@PathVariable String pluginid){
		return ResponseEntity.ok(runtimeVariableAPI.getRuntimeVariablesByPluginId(pluginid));
	}
	
	// This is a POST so the ids can travel as a JSON array body; since they bind to a Set,
	// repeated ids reach the service only once.
	@PostMapping(path = "/visit-streamjobpluginruntimevariables-by-pluginids")
	public ResponseEntity<?> visitPluginRuntimeVariableByPluginIds(@RequestBody Set<String> pluginids){
		return ResponseEntity.ok(runtimeVariableAPI.getRuntimeVariablesByPluginIds(pluginids));
	}
	
	// Takes no input and returns whatever getAllRuntimeVariables yields, unfiltered.
	@GetMapping(path = "visit-all-streamjobpluginruntimevariables")
	public ResponseEntity<?> visitAllPluginRuntimeVariable(){
		return ResponseEntity.ok(runtimeVariableAPI.getAllRuntimeVariables());
	}
}
