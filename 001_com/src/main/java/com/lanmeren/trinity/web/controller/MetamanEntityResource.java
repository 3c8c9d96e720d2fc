/*
 * Maps HTTP endpoints onto one entity API object for metadata entities. It covers listing and
 * importing entities from a remote instance; creating, editing, removing and rolling back
 * entities; and reading local or remote attributes and attribute diffs. Handlers forward their
 * path or body values unchanged, except listRemoteEntities, which first rewrites placeholder
 * segments to empty strings. The results of import, both edit variants and rollback are
 * HTML-encoded, and the rest are returned as produced. Every handler declares throws Exception, so
 * failures from the API propagate out of this class.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetamanEnityAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetamanEntityDTO;
import com.lanmeren.trinity.web.model.RemoteEntityDTO;

import java.util.List;

import org.owasp.encoder.Encode;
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

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "MetaEntity")
@RestController
@RequestMapping(path = "/metaman-entity-resource", produces = { "application/json", "application/xml" })
public class MetamanEntityResource {

	// One API object per controller instance, built with new rather than injected.
	private MetamanEnityAPI entityAPI = new MetamanEnityAPI();
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disallowedFields = new String[] {  };
		binder.setDisallowedFields(disallowedFields);
	}

	// All three segments belong to the route pattern, so a segment must still be sent; the
	// placeholder texts handled below turn it into an empty string.
	@GetMapping(path = "/list-remote-entities/{instanceUid}/{entityType}/{pattern}")
	public ResponseEntity<?> listRemoteEntities(
		@PathVariable("instanceUid") String instanceUid, 
		@PathVariable(required = false, name = "entityType") String entityType, 
		@PathVariable(required = false, name = "pattern") String pattern) throws Exception {
		// Turns a null type, the text null after trimming, or exactly ... into "". For example,
		// /list-remote-entities/i1/.../null reaches the API with entityType "" and pattern "". The
		// ... test is not trimmed, so " ..." passes through unchanged.
		if( null == entityType || entityType.trim().equals("null") || entityType.equals("...") ) { entityType = ""; }
		// Applies the same placeholder rule to the pattern segment.
		if( null == pattern || pattern.trim().equals("null") || pattern.equals("...") ) { pattern = ""; }
		return ResponseEntity.ok(entityAPI.listRemoteEntities(instanceUid, entityType, pattern));
	}

	@Auditing(action = Action.Add, level = Level.MIDDLE, parameterUid = "${p1}", parameterDescription = "Import entities [${p2}]")
	@PostMapping(path = "/import-entities/{instanceUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> importEntities(@PathVariable String instanceUid, @RequestBody List<RemoteEntityDTO> remotesDto) throws Exception {
		// The body is a list of remote entity descriptions, imported under the instance uid from
		// the path, and the API's string result is HTML-encoded.
		return ResponseEntity.ok(Encode.forHtml(entityAPI.importEntities(instanceUid, remotesDto)));
	}

	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.entityuuid}", parameterDescription = "${p1.entityname}")
	@PostMapping(path = "/create-entity", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createEntity(@RequestBody MetamanEntityDTO entityDto) throws Exception {
		return ResponseEntity.ok(entityAPI.createEntity(entityDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.entityuuid}", parameterDescription = "Edit entity to current version [${p1}]")
	@PostMapping(path = "/edit-entity-to-current-version", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editEntityToCurrentVersion(@RequestBody MetamanEntityDTO entityDto) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(entityAPI.editEntityToCurrentVersion(entityDto)));
	}

	// Editing in place and editing into a new version take the same DTO and differ only in which
	// API method they call. Both HTML-encode the returned string.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.entityuuid}", parameterDescription = "Edit entity to new version [${p1}]")
	@PostMapping(path = "/edit-entity-to-new-version", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editEntityToNewVersion(@RequestBody MetamanEntityDTO entityDto) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(entityAPI.editEntityToNewVersion(entityDto)));
	}
	
	// Deletion is exposed as a GET keyed by entity uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@GetMapping(path = "/remove-entity/{entityUid}")
	public ResponseEntity<?> removeEntity(@PathVariable String entityUid) throws Exception {
		return ResponseEntity.ok(entityAPI.removeEntity(entityUid));
	}
	
	@GetMapping(path = "/visit-entity-by-entityuid/{entityUid}")
	public ResponseEntity<?> visitEntityByEntityUid(@PathVariable String entityUid) throws Exception {
		return ResponseEntity.ok(entityAPI.getEntityByEntityUid(entityUid));
	}

	@GetMapping(path = "/visit-entities-by-instanceuid/{instanceUid}")
	public ResponseEntity<?> visitEntitiesByInstanceUid(@PathVariable String instanceUid) throws Exception {
		return ResponseEntity.ok(entityAPI.getEntityByInstanceUid(instanceUid));
	}
	
	@GetMapping(path = "/visit-entity-version-by-entityuid/{entityUid}")
	public ResponseEntity<?> visitEntityVersionByEntityUid(@PathVariable String entityUid) throws Exception {
		return ResponseEntity.ok(entityAPI.getEntityVersionByEntityUid(entityUid));
	}
	
	// The version segment must parse as an Integer, so text such as v2 fails conversion before
	// setRollBack is reached.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "Rollback to version [${p2}]")
	@GetMapping(path = "/set-rollback/{entityUid}/{version}")
	public ResponseEntity<?> setRollBack(
		@PathVariable("entityUid") String entityUid, 
		@PathVariable("version") Integer version) throws Exception {
		return ResponseEntity.ok(Encode.forHtml(entityAPI.setRollBack(entityUid, version)));
	}

	// This and the next three endpoints share one shape: the instance uid and entity name are
	// forwarded unchanged to a local or remote lookup, either plain or as a diff.
	@GetMapping(path = "/visit-local-attribute/{instanceUid}/{entityName}")
	public ResponseEntity<?> visitLocalAttribute(
			@PathVariable("instanceUid") String instanceUid, 
			@PathVariable("entityName") String entityName) throws Exception {
		return ResponseEntity.ok(entityAPI.getLocalAttribute(instanceUid, entityName));
	}
	
	@GetMapping(path = "/visit-local-attribute-diff/{instanceUid}/{entityName}")
	public ResponseEntity<?> visitLocalAttributeDiff(
			@PathVariable("instanceUid") String instanceUid, 
			@PathVariable("entityName") String entityName) throws Exception {
		return ResponseEntity.ok(entityAPI.getLocalAttributeDiff(instanceUid, entityName));
	}
	
	@GetMapping(path = "/visit-remote-attribute/{instanceUid}/{entityName}")
	public ResponseEntity<?> visitRemoteAttribute(
			@PathVariable("instanceUid") String instanceUid, 
			@PathVariable("entityName") String entityName) throws Exception {
		return ResponseEntity.ok(entityAPI.getRemoteAttribute(instanceUid, entityName));
	}
	
	@GetMapping(path = "/visit-remote-attribute-diff/{instanceUid}/{entityName}")
	public ResponseEntity<?> visitRemoteAttributeDiff(
			@PathVariable("instanceUid") String instanceUid, 
			@PathVariable("entityName") String entityName) throws Exception {
		return ResponseEntity.ok(entityAPI.getRemoteAttributeDiff(instanceUid, entityName));
	}
}
