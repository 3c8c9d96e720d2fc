/*
 * Manages links between auth entries and APIs, where one link is addressed by the pair authuid and
 * apiuid. Links can be read or removed singly, by auth, by API or in batches, and added or edited
 * singly, in batches or per API. Each handler forwards to ApiGatewayAuthRelationAPI and returns
 * its result with status 200, and write handlers carry HIGH-level @Auditing annotations.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAuthRelationAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;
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
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "ApiGatewayAuthRelation")
@RestController
@RequestMapping(path = "/api-gateway-auth-relation-resource", produces = { MediaType.APPLICATION_JSON_VALUE,
		MediaType.APPLICATION_XML_VALUE })
public class ApiGatewayAuthRelationResource {

	@Autowired
	private ApiGatewayAuthRelationAPI relationAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		// No fields are disallowed, and the relation bodies are read by message converters, not by
		// this binder.
		binder.setDisallowedFields();
	}

	
	@GetMapping(path = "/visit/{authuid}/{apiuid}")
	public ResponseEntity<?> visit(@PathVariable("authuid") String authuid, @PathVariable("apiuid") String apiuid) {
		// The URL gives authuid first, then apiuid, the same order as get's arguments.
		return ResponseEntity.ok(relationAPI.get(authuid, apiuid));
	}

	
	@GetMapping(path = "/visit-by-auth/{authuid}")
	public ResponseEntity<?> visitByAuth(@PathVariable("authuid") String authuid) {
		return ResponseEntity.ok(relationAPI.getByAuth(authuid));
	}

	
	@GetMapping(path = "/visit-by-api/{apiuid}")
	public ResponseEntity<?> visitByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(relationAPI.getByApi(apiuid));
	}

	
	@PostMapping(path = "/visit-by-apis")
	public ResponseEntity<?> visitByApis(@RequestBody Set<String> apiuids) {
		// The uid set travels in a POST body, and repeats collapse in the Set before getByApis.
		return ResponseEntity.ok(relationAPI.getByApis(apiuids));
	}

	// The audit uid is written as apiuid&authuid from the body, the reverse of the authuid/apiuid
	// order used in the visit and remove paths.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.authuid}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiAuthRelationDTO relation) {
		return ResponseEntity.ok(relationAPI.add(relation));
	}

	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<ApiAuthRelationDTO> relations) {
		// An empty or multi-item list has no single uid, so only the fixed description is audited.
		return ResponseEntity.ok(relationAPI.batchAdd(relations));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.apiuid}&${p1.authuid}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiAuthRelationDTO relation) {
		return ResponseEntity.ok(relationAPI.edit(relation));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<ApiAuthRelationDTO> relations) {
		return ResponseEntity.ok(relationAPI.batchEdit(relations));
	}

	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit by api")
	@PostMapping(path = "/edit-by-api/{apiuid}")
	public ResponseEntity<?> editByApi(@PathVariable("apiuid") String apiuid,
			@RequestBody List<ApiAuthRelationDTO> relations) {
		// Combines a uid from the path with a relation list from the body, passing both to
		// editByApi. The audit entry has a fixed description and no uid.
		return ResponseEntity.ok(relationAPI.editByApi(apiuid, relations));
	}

	// Here the audit uid is authuid&apiuid, in path order, whereas add and edit record
	// apiuid&authuid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}")
	@DeleteMapping(path = "/remove/{authuid}/{apiuid}")
	public ResponseEntity<?> remove(@PathVariable("authuid") String authuid, @PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(relationAPI.remove(authuid, apiuid));
	}

	// Only the auth uid is known, so the description resolves its name through a
	// getApiGatewayAuthName expression.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by auth [#{getApiGatewayAuthName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-auth/{authuid}")
	public ResponseEntity<?> removeByAuth(@PathVariable("authuid") String authuid) {
		return ResponseEntity.ok(relationAPI.removeByAuth(authuid));
	}

	// Mirrors removeByAuth but resolves the API name with getApiGatewayApiName.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Remove by api [#{getApiGatewayApiName('${q1}')}]", quickEvaluate = true)
	@DeleteMapping(path = "/remove-by-api/{apiuid}")
	public ResponseEntity<?> removeByApi(@PathVariable("apiuid") String apiuid) {
		return ResponseEntity.ok(relationAPI.removeByApi(apiuid));
	}

	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Batch remove")
	@PostMapping(path = "/batch-remove")
	public ResponseEntity<?> batchRemove(@RequestBody List<ApiAuthRelationDTO> relations) {
		return ResponseEntity.ok(relationAPI.batchRemove(relations));
	}

}
