/*
 * Exposes mutex records over HTTP under /mutex-resource, with each handler making one call to the
 * injected MutexAPI and wrapping the result in a 200 response. Read endpoints return a list or a
 * single record as JSON or XML, chosen by content negotiation. Create, edit, delete and move carry
 * @Auditing, so each is logged as its own action type at HIGH level. Callers need ROLE_USER.
 * SQLException from the API is not caught here and propagates out of every handler.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MutexAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MutexDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Declared on the class, so the ROLE_USER requirement and the Mutex audit target type apply to
 * every endpoint below.
 */
@Secured("ROLE_USER")
@AuditingType(targetType ="Mutex")
@RestController
@RequestMapping(path = "/mutex-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class MutexResource {
	
	// The only dependency, and the controller keeps no other state; each handler forwards to it
	// once.
	@Autowired
	private MutexAPI mutexAPI;
	
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		
		// The API's result is returned as-is, with no filtering or paging done here.
		var mutexDtoExList = this.mutexAPI.getAllMutex();
		
		return ResponseEntity.ok(mutexDtoExList);
	}
	
	@GetMapping(path = "/visit-mutex-without-category")
	public ResponseEntity<?> visitMutexByWithOUtMutexCategory() throws SQLException {
		
		// Mutexes without a category are stored under the "Mutex" category uid
		var mutexDtoExList = this.mutexAPI.getMutexByCategoryUid("Mutex");
		
		return ResponseEntity.ok(mutexDtoExList);
	}
	
	@GetMapping(path = "/visit-mutex-by-mutexuid")
	public ResponseEntity<?> visitMutexByUid(@RequestParam(name = "mutexuid") String mutexuid) throws SQLException {
		
		// mutexuid is a required query parameter, so Spring rejects a request without it with a
		// 400 before this line runs.
		var mutexDtoEx = this.mutexAPI.getMutexByUid(mutexuid);
		
		return ResponseEntity.ok(mutexDtoEx);
	}
	
	@GetMapping(path = "/visit-mutex-by-mutexcategoryuid")
	public ResponseEntity<?> visitMutexByMutexCategoryUid(@RequestParam(name = "mutexcategoryuid") String mutexcategoryuid) throws SQLException {
		
		// This is the same API call the no-category endpoint makes with its fixed uid, so
		// ?mutexcategoryuid=Mutex returns the same list.
		var mutexDtoExList = this.mutexAPI.getMutexByCategoryUid(mutexcategoryuid);
		
		return ResponseEntity.ok(mutexDtoExList);
	}
	
	// Both templates read getMutexuid() from the request-body DTO; the description wraps a
	// getMutexDesc lookup in square brackets.
	@Auditing(
			action = Action.Add, 
			level = Level.HIGH,
			parameterUid = "${p1.getMutexuid()}",
			parameterDescription = "[#{getMutexDesc('${p1.getMutexuid()}')}]"
			)
	@PostMapping(path = "/create-mutex", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> createMutex(@RequestBody MutexDTO mutexDto) throws SQLException {
		
		return ResponseEntity.ok(this.mutexAPI.createMutex(mutexDto));
	}
	
	// Edit auditing mirrors create, except that its description template has no surrounding
	// brackets.
	@Auditing(
			action = Action.Edit, 
			level = Level.HIGH,
			parameterUid = "${p1.getMutexuid()}",
			parameterDescription = "#{getMutexDesc('${p1.getMutexuid()}')}"
			)
	@PutMapping(path = "/edit-mutex", consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
	public ResponseEntity<?> editMutex(@RequestBody MutexDTO mutexDto) throws SQLException {
		
		return ResponseEntity.ok(this.mutexAPI.updateMutex(mutexDto));
	}
	
	@Auditing(
			action = Action.Delete, 
			level = Level.HIGH,
			parameterUid = "${p1}",
			parameterDescription = "#{getMutexDesc('${q1}')}",
			quickEvaluate = true
			)
	@DeleteMapping(path = "/remove-mutex/{mutexUid}")
	public ResponseEntity<?> removeMutex(@PathVariable String mutexUid) throws SQLException {
		
		this.mutexAPI.deleteMutexByMutexUid(mutexUid);
		
		// Answers 200 with an empty body rather than the deleted record or a 204.
		return ResponseEntity.ok().build();
	}
	
	// The audit uid template names p2, and the description joins two getMutexDesc lookups around
	// the text Move to.
	@Auditing(
			action = Action.Move, 
			level = Level.HIGH,
			parameterUid = "${p2}",
			parameterDescription = "[#{getMutexDesc('${q2}')}] Move to [#{getMutexDesc('${p2}')}]",
			quickEvaluate = true
			)
	@PatchMapping(path = "/move-mutex")
	public ResponseEntity<?> moveMutex(
			@RequestParam(name = "targetCategoryuid") String targetCategoryuid,
			@RequestParam(name = "mutexuid") String mutexuid) throws SQLException {
		
		// The target category uid goes first and the mutex uid second, matching the order of the
		// request parameters.
		this.mutexAPI.moveMutex(targetCategoryuid, mutexuid);
		
		return ResponseEntity.ok().build();
	}
	
}
