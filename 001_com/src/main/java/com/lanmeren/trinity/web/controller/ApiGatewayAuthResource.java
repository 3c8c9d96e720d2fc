/*
 * Exposes the API gateway auth records over REST. Every handler hands its path value or request
 * body straight to the injected ApiGatewayAuthAPI and wraps whatever it returns in a 200 response,
 * so lookups, validation and storage happen behind that API and its exceptions pass out of the
 * controller unchanged. The controller holds no state beyond that one reference. Read handlers
 * cover lookup by uid, name, auth value, type, a set of types or a set of uids; write handlers
 * add, edit and remove either one record or a batch. Each write handler carries an Auditing
 * annotation that records the action at HIGH level.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAuthAPI;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthDTO;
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

/**
 * The ROLE_USER check and the path prefix apply to every handler below. Responses can be JSON or
 * XML, and ApiGatewayAuth is the target type on each audit entry.
 */
@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/api-gateway-auth-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
@AuditingType(targetType = "ApiGatewayAuth")
public class ApiGatewayAuthResource {

	@Autowired
	private ApiGatewayAuthAPI authAPI;
	
	// An empty array disallows nothing. Names listed here would only be skipped when request
	// parameters bind to model attributes; @RequestBody payloads are read by a message converter
	// and are not filtered by this list.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}
	
	// This handler shares the Java name visit with the POST handler further down. Spring tells
	// them apart by HTTP method: GET takes one uid from the path, while POST takes a set of uids.
	@GetMapping(path = "/visit/{authuid}")
	public ResponseEntity<?> visit(@PathVariable("authuid") String authuid) {
		return ResponseEntity.ok(authAPI.get(authuid));
	}
	
	@GetMapping(path = "/visit-by-name/{authname}")
	public ResponseEntity<?> visitByName(@PathVariable("authname") String authname) {
		return ResponseEntity.ok(authAPI.geyByName(authname));
	}
	
	@GetMapping(path = "/visit-by-auth-value/{authvalue}")
	public ResponseEntity<?> visitByAuthValue(@PathVariable("authvalue") String authvalue) {
		return ResponseEntity.ok(authAPI.getByAuthValue(authvalue));
	}
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() {
		return ResponseEntity.ok(authAPI.getAll());
	}
	
	@GetMapping(path = "/visit-by-type/{authtype}")
	public ResponseEntity<?> visitByType(@PathVariable("authtype") String authtype) {
		return ResponseEntity.ok(authAPI.getByType(authtype));
	}
	
	// The body is read into a Set, so a JSON array such as ["a","a","b"] reaches getByTypes as two
	// types. An empty array passes on as an empty set.
	@PostMapping(path = "/visit-by-types")
	public ResponseEntity<?> visitByTypes(@RequestBody Set<String> authtypes) {
		return ResponseEntity.ok(authAPI.getByTypes(authtypes));
	}
	
	@PostMapping(path = "/visit")
	public ResponseEntity<?> visit(@RequestBody Set<String> authuids) {
		return ResponseEntity.ok(authAPI.get(authuids));
	}
	
	// Audited as Add. The uid and description templates name the body's authuid and authname
	// properties.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.authuid}", parameterDescription = "${p1.authname}")
	@PostMapping(path = "/add")
	public ResponseEntity<?> add(@RequestBody ApiAuthDTO apiAuth) {
		return ResponseEntity.ok(authAPI.add(apiAuth));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "Batch add")
	@PostMapping(path = "/batch-add")
	public ResponseEntity<?> batchAdd(@RequestBody List<ApiAuthDTO> apiAuthes) {
		return ResponseEntity.ok(authAPI.batchAdd(apiAuthes));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.authuid}", parameterDescription = "${p1.authname}")
	@PostMapping(path = "/edit")
	public ResponseEntity<?> edit(@RequestBody ApiAuthDTO apiAuth) {
		return ResponseEntity.ok(authAPI.edit(apiAuth));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterDescription = "Batch edit")
	@PostMapping(path = "/batch-edit")
	public ResponseEntity<?> batchEdit(@RequestBody List<ApiAuthDTO> apiAuthes) {
		return ResponseEntity.ok(authAPI.batchEdit(apiAuthes));
	}
	
	// The audit entry takes its uid from the path value and its description from a
	// getApiGatewayAuthName lookup on it, with quickEvaluate set.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", 
			parameterDescription = "#{getApiGatewayAuthName('${q1}')}", quickEvaluate = true)
	@DeleteMapping(path = "/remove/{authuid}")
	public ResponseEntity<?> remove(@PathVariable("authuid") String authuid) {
		return ResponseEntity.ok(authAPI.remove(authuid));
	}
	
	// Batch handlers give only a fixed description, so their audit entries name no single uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterDescription = "Batch remove")
	@PostMapping(path = "/batch-remove")
	public ResponseEntity<?> batchRemove(@RequestBody Set<String> authuids) {
		return ResponseEntity.ok(authAPI.batchRemove(authuids));
	}
}
