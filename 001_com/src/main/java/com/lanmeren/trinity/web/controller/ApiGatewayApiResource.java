/*
 * Offers HTTP endpoints over API definitions. Lookups work by uid, name, category, method or a set
 * of uids, and writes cover single and batch add, edit and remove, plus move or copy of one API
 * with a new name, description and category. Every handler hands its arguments unchanged to
 * ApiGatewayAPI and returns the result with status 200. Write handlers carry HIGH-level @Auditing
 * annotations; reads carry none.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;
import java.util.Set;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "ApiGatewayApi")
@RestController
@RequestMapping(path = "/api-gateway-api-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class ApiGatewayApiResource {

	// The single service that every handler delegates to; its exceptions are not caught here.
	@Autowired
	private ApiGatewayAPI apiGatewayAPI;
	

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// An empty disallowed list leaves binding unrestricted, and @RequestBody and @RequestParam
		// arguments are not governed by it.
		binder.setDisallowedFields();
	}

	
	@GetMapping(path = "/visit/{apiuid}")
	public ResponseEntity<?> visit(@PathVariable("apiuid")String apiuid){
		return ResponseEntity.ok(apiGatewayAPI.get(apiuid));		
	}

	
	@GetMapping(path = "/visit-by-name/{apiname}")
	public ResponseEntity<?> visitByName(@PathVariable("apiname")String apiname){
		// apiname is a single path segment, so a name containing '/' splits the path and does not
		// match this route.
		return ResponseEntity.ok(apiGatewayAPI.getByName(apiname));		
	}

	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll(){
		return ResponseEntity.ok(apiGatewayAPI.getAll());		
	}

	
	@GetMapping(path = "/visit-by-category/{categoryuid}")
	public ResponseEntity<?> visitByCategory(@PathVariable("categoryuid")String categoryuid){
		return ResponseEntity.ok(apiGatewayAPI.getByCategory(categoryuid));		
	}

	
	@GetMapping(path = "/visit-by-method/{method}")
	public ResponseEntity<?> visitByMethod(@PathVariable("method")String method){
		// method is forwarded as raw text, and this handler does not check it against HTTP verbs.
		return ResponseEntity.ok(apiGatewayAPI.getByMethod(method));		
	}

	
	@PostMapping(path = "/visit")
	public ResponseEntity<?> visit(@RequestBody Set<String> apiuids){
		// This shares the /visit path with the GET lookup but is mapped to POST, so the verb
		// selects the handler. The uids arrive as a JSON or XML body bound to a Set, so repeated
		// uids collapse before get(Set) is called.
		return ResponseEntity.ok(apiGatewayAPI.get(apiuids));		
	}

	// The audit uid and description are read from the body's apiuid and apiname fields.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.apiuid}", parameterDescription = "${p1.apiname}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiDTO dto){
		return ResponseEntity.ok(apiGatewayAPI.add(dto));		
	}

	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<ApiDTO> dtos){
		// There is no single uid for a list, so the audit records only the fixed "Batch add" text.
		return ResponseEntity.ok(apiGatewayAPI.batchAdd(dtos));		
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.apiuid}", parameterDescription = "${p1.apiname}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiDTO dto){
		return ResponseEntity.ok(apiGatewayAPI.edit(dto));		
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<ApiDTO> dtos){
		// Audited like batchAdd, with a fixed description and no uid.
		return ResponseEntity.ok(apiGatewayAPI.batchEdit(dtos));		
	}

	// All four request parameters are required by default, so a request missing any one is
	// rejected before move runs. They may come from the query string or a form body, and the audit
	// description quotes the new apiname.
	@Auditing(action = Action.Move, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "New name [${p2}]")
	@PostMapping(path = "/move")
	public ResponseEntity<?> move(@RequestParam(name = "apiuid") String apiuid, 
			@RequestParam(name = "apiname") String apiname,
			@RequestParam(name = "description") String description, 
			@RequestParam(name = "categoryuid") String categoryuid){
		return ResponseEntity.ok(apiGatewayAPI.move(apiuid, apiname, description, categoryuid));
	}
	
	// Takes the same four parameters as move but calls copy, and is audited as Duplicate with the
	// source uid and the new name.
	@Auditing(action = Action.Duplicate, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "New name [${p2}]")
	@PostMapping(path = "/copy")
	public ResponseEntity<?> copy(@RequestParam(name = "apiuid") String apiuid, 
			@RequestParam(name = "apiname") String apiname,
			@RequestParam(name = "description") String description, 
			@RequestParam(name = "categoryuid") String categoryuid){
		return ResponseEntity.ok(apiGatewayAPI.copy(apiuid, apiname, description, categoryuid));
	}

	// The description is produced by a getApiGatewayApiName expression because only the uid is
	// supplied.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getApiGatewayApiName('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove/{apiuid}")
	public ResponseEntity<?> remove(@PathVariable("apiuid") String apiuid){
		return ResponseEntity.ok(apiGatewayAPI.remove(apiuid));		
	}
	
	// The path uid is a category uid, so the description expression resolves a category name, not
	// an API name.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid="${p1}", parameterDescription = "#{getApiGatewayCategoryName('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-category/{categoryuid}")
	public ResponseEntity<?> removeByCategory(@PathVariable("categoryuid") String categoryuid){
		return ResponseEntity.ok(apiGatewayAPI.removeByCategory(categoryuid));		
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Batch remove")
	@PostMapping(path = "/batch-remove")
	public ResponseEntity<?> batchRemove(@RequestBody Set<String> apiuids){
		return ResponseEntity.ok(apiGatewayAPI.batchRemove(apiuids));		
	}

}
