/*
 * Exposes bus entities over REST under /entity-resource. Each handler passes its path variable or
 * request body to the injected BusEntityAPI in one call and wraps the result in a 200 response,
 * written as JSON or XML per the produces list. Spring Security admits only callers with
 * ROLE_USER. The create, edit and delete handlers carry @Auditing, whose p1 and p2 expressions
 * line up with the method's parameters in order. Only the edit result is HTML-encoded before it is
 * returned, and the read handlers have no audit annotation.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BusEntityAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.BusEntityDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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

@Secured({"ROLE_USER"})
@AuditingType(targetType = "BusEntity")
@RestController
@RequestMapping(path = "/entity-resource", 
produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class BusEntityResource {
	
	// Injected by Spring, and every handler below delegates to it, so the class only works when
	// built by the container.
	@Autowired
	private BusEntityAPI entityAPI ;
	
	// Spring runs this @InitBinder method for each WebDataBinder this controller creates; the call
	// passes no field names, so the list it sets is empty.
	@InitBinder  
	public void disAllowedFields(WebDataBinder binder) {  
	    binder.setDisallowedFields();  
	} 
	
	/**
	 * Create a bus entity.
	 * 
	 * @param entityDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.busentityuid}", parameterDescription = "${p1.busentityname}")
	@PostMapping(path = "/create-entity", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createEntity(@RequestBody BusEntityDTO entityDto) throws SQLException {
		// The request body is p1 here, so the audit expressions read busentityuid and
		// busentityname off the incoming DTO.
		return ResponseEntity.ok(entityAPI.createEntity(entityDto));
	}
	
	/**
	 * Edit a bus entity.
	 * 
	 * @param entityUid
	 * @param entityDto
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.busentityname}")
	@PostMapping(path = "/edit-entity/{entityUid}",consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editEntity(@PathVariable String entityUid, @RequestBody BusEntityDTO entityDto) throws SQLException{
		// Here p1 is the path uid and p2 the body. The API's String result goes through
		// Encode.forHtml, so characters such as < and & become HTML entities before the body is
		// sent.
		return ResponseEntity.ok(Encode.forHtml(entityAPI.editEntity(entityUid, entityDto)));
	}
	
	/**
	 * Delete a bus entity.
	 * 
	 * @param entityUid
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getBusEntityName('${q1}')}", quickEvaluate = true)
	@GetMapping(path = "/remove-entity/{entityUid}")
	public ResponseEntity<?> removeEntity(@PathVariable String entityUid) throws SQLException {
		// The audit description calls getBusEntityName with the uid and sets quickEvaluate, as
		// removeConnection and removeCategory also do.
		return ResponseEntity.ok(entityAPI.removeEntity(entityUid));
	}
	
	/**
	 * Retrieve a bus entity by bus entity UID.
	 * 
	 * @param entityUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-entity-by-entityuid/{entityUid}")
	public ResponseEntity<?> visitEntityByEntityUid(@PathVariable String entityUid) throws SQLException {
		return ResponseEntity.ok(entityAPI.getEntityByEntityUid(entityUid));
	}
	
	/**
	 * Retrieve a bus entity by bus entity name.
	 * 
	 * @param entityName
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-entity-by-entityname/{entityName}")
	public ResponseEntity<?> visitEntityByEntityName(@PathVariable String entityName) throws SQLException {
		// The name arrives as a path segment, which Spring URL-decodes before it is passed to the
		// lookup.
		return ResponseEntity.ok(entityAPI.getEntityByEntityName(entityName));
	}
	
	/**
	 * Retrieve bus entities by category UID.
	 * 
	 * @param categoryUid
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-entity-by-categoryuid/{categoryUid}")
	public ResponseEntity<?> visitEntityByCategoryUid(@PathVariable String categoryUid) throws SQLException {
		// Takes a category uid, not an entity uid, and returns the entities the API finds under
		// that category.
		return ResponseEntity.ok(entityAPI.getEntityByCategoryUid(categoryUid));
	}
	
	/**
	 * Retrieve all bus entities.
	 * 
	 * @return
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-all-entities")
	public ResponseEntity<?> visitAllEntities() throws SQLException {
		// No paging or filter is applied here; the full result of getAllEntities goes out in one
		// response.
		return ResponseEntity.ok(entityAPI.getAllEntities());
	}
}
