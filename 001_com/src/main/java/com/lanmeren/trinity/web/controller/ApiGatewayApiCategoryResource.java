/*
 * Serves read, add, edit and remove endpoints for API categories. Each handler passes its input
 * straight to ApiGatewayCategoryAPI and returns the result with status 200. Only the three write
 * handlers are audited, all at HIGH level.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayCategoryAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiCategoryDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "ApiGatewayApiCategory")
@RestController
@RequestMapping(path = "/api-gateway-api-category-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class ApiGatewayApiCategoryResource {

	
	@Autowired
	private ApiGatewayCategoryAPI categoryAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// With no arguments, no field is disallowed, and request bodies bypass this binder
		// entirely.
		binder.setDisallowedFields();
	}

	
	@GetMapping(path = "/visit/{categoryuid}")
	public ResponseEntity<?> visit(@PathVariable("categoryuid")String categoryuid){
		// A uid with no match returns whatever get yields, still with status 200.
		return ResponseEntity.ok(categoryAPI.get(categoryuid));		
	}

	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll(){
		return ResponseEntity.ok(categoryAPI.getAll());		
	}

	// Both audit templates read from the submitted body: categoryuid for the uid and categoryname
	// for the description.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.categoryuid}", parameterDescription = "${p1.categoryname}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiCategoryDTO dto){
		return ResponseEntity.ok(categoryAPI.add(dto));		
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.categoryuid}", parameterDescription = "${p1.categoryname}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiCategoryDTO dto){
		// Audited the same way as add, so the description records the name as sent in the edit
		// request.
		return ResponseEntity.ok(categoryAPI.edit(dto));		
	}

	// A delete carries only the uid, so the description comes from a getApiGatewayCategoryName
	// expression rather than from a body field.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getApiGatewayCategoryName('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove/{categoryuid}")
	public ResponseEntity<?> remove(@PathVariable("categoryuid") String categoryuid){
		return ResponseEntity.ok(categoryAPI.remove(categoryuid));		
	}
	
}
