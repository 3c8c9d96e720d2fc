/*
 * REST endpoints under /pluginletcategory-resource that create, edit, delete and read pluginlet
 * categories through PluginletCategoryAPI. The three writes use POST, PUT and DELETE and carry
 * Auditing annotations under the PluginletCategory target type; the two reads are not audited.
 * Create and edit take a PluginletCategoryDTO body in JSON or XML and return the API result, while
 * delete returns an empty 200.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.PluginletCategoryAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.PluginletCategoryDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "PluginletCategory")
@RestController
@RequestMapping(path = "/pluginletcategory-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class PluginletCategoryResource {
	@Autowired
	private PluginletCategoryAPI pluginletCategoryAPI;

	// The audit description is an expression that calls getPluginletCategoryName with the ${q1}
	// placeholder, and quickEvaluate is set, which no other audit in this class does. The audit
	// uid comes from ${p1}.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "[#{getPluginletCategoryName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-pluginletcategory/{pluginletCategoryUid}")
	public ResponseEntity<?> removePluginletCategory(@PathVariable String pluginletCategoryUid) throws SQLException
	{
		// Any result of the delete call is not used. The empty 200 that follows is sent only when
		// deletion returns without a SQLException.
		pluginletCategoryAPI.deletePluginletCategory(pluginletCategoryUid);
		return ResponseEntity.ok().build();
	}

	// The audit uid is read through getPluginletcategoryuid on the request DTO, and the
	// description is the DTO itself. The DTO goes to updatePluginletCategory unchanged, and that
	// call's result becomes the response body.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.getPluginletcategoryuid()}", parameterDescription = "${p1}")
	@PutMapping(path = "/edit-pluginletcategory", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE } )
	public ResponseEntity<?> editPluginletCategory(@RequestBody PluginletCategoryDTO pluginletCategory) throws SQLException
	{		
		return ResponseEntity.ok(pluginletCategoryAPI.updatePluginletCategory(pluginletCategory));
	}

	// Uses the same audit templates as edit, so the logged uid is whatever getPluginletcategoryuid
	// returns on the incoming DTO.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.getPluginletcategoryuid()}", parameterDescription = "${p1}")
	@PostMapping(path = "/create-pluginletcategory", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createPluginletCategory(@RequestBody PluginletCategoryDTO pluginletCategory) throws SQLException {
		return ResponseEntity.ok(pluginletCategoryAPI.createPluginletCategory(pluginletCategory));
	}

	// Unaudited lookup of one category by the uid in the path; visit-all below returns the full
	// list from getAllPluginletCategories.
	@GetMapping(path = "/visit-pluginletcategory-by-pluginletcategoryuid/{pluginletCategoryUid}")
	public ResponseEntity<?> visitPluginletCateogryByPluginletCategoryUid(@PathVariable String pluginletCategoryUid) throws SQLException
	{		
		return ResponseEntity.ok(pluginletCategoryAPI.getPluginletCategoryByPluginletCategoryUid(pluginletCategoryUid));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException
	{		
		return ResponseEntity.ok(pluginletCategoryAPI.getAllPluginletCategories());
	}
}
