/*
 * Handles variables attached to bus entities under /entity-variable-resource. Two POST handlers
 * take a list of variable DTOs to add or remove, and two GET handlers look variables up by entity
 * uid, optionally narrowed by a variable name. Every handler forwards to varAPI in one call and
 * returns its result with status 200. The add and remove results are HTML-encoded strings and are
 * audited at MIDDLE level. Access requires ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BusEntityVariableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.BusEntityVariableDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_USER"})
@AuditingType(targetType = "BusEntityVariable")
@RestController
@RequestMapping(path = "/entity-variable-resource", 
produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class BusEntityVariableResource {
	
	// Built with new when the controller is constructed rather than injected, so this one instance
	// serves every request the controller handles.
	private BusEntityVariableAPI varAPI = new BusEntityVariableAPI();
	
	/**
	 * Add bus entity's variables to specific bus entity.
	 * 
	 * @param varsDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.MIDDLE, parameterUid = "${p1.get(0).busentityuid}", parameterDescription = "${p1}")
	@PostMapping(path = "/add-variables-to-entity", 
	consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> addVariablesToEntity(@RequestBody List<BusEntityVariableDTO> varsDto)  
			throws SQLException {
		// The audit uid comes from the first list element's busentityuid, so the expression
		// expects at least one element; the description uses the whole list. The API's String
		// result is HTML-encoded before it is returned.
		return ResponseEntity.ok(Encode.forHtml(varAPI.addVariablesToEntity(varsDto)));
	}
	
	/**
	 * Remove bus entity's variables from specific bus entity.
	 * 
	 * @param varsDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete, level = Level.MIDDLE, parameterUid = "${p1.get(0).busentityuid}", parameterDescription = "${p1}")
	@PostMapping(path = "/remove-variables-from-entity", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> removeVariablesFromEntity(@RequestBody List<BusEntityVariableDTO> varsDto) 
		throws SQLException {
		// Mirrors addVariablesToEntity with the same audit expressions, but this Delete action
		// sets no quickEvaluate, unlike the delete handlers in the other controllers that resolve
		// a name from a uid.
		return ResponseEntity.ok(Encode.forHtml(varAPI.removeVariablesFromEntity(varsDto)));
	}
	
	/**
	 * Retrieve a bus entity's variable by bus entity UID and variable name.
	 * 
	 * @param entityUid, varName
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-variable-by-entityuid-and-varname/{entityUid}/{varName}")
	public ResponseEntity<?> visitVariableByEntityUidAndVarName(@PathVariable("entityUid") String entityUid, 
			@PathVariable("varName") String varName) throws SQLException {
		// Both path variables are bound by explicit name, the first segment after the prefix to
		// entityUid and the second to varName; for example,
		// /visit-variable-by-entityuid-and-varname/E1/rate asks the API for variable rate of
		// entity E1.
		return ResponseEntity.ok(varAPI.getVarByEntityUidAndVarName(entityUid, varName));
	}
	
	/**
	 * Retrieve bus entity's variables by bus entity UID.
	 * 
	 * @param entityUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-variables-by-entityuid/{entityUid}")
	public ResponseEntity<?> visitVariablesByEntityUid(@PathVariable String entityUid) throws SQLException {
		// Passes only the uid, so the API's result is not narrowed by variable name.
		return ResponseEntity.ok(varAPI.getVarByEntityUid(entityUid));
	}
}
