/*
 * Serves create, edit, remove and lookup endpoints for metadata collections, each forwarding to a
 * single collection API object held by the controller. Create and edit each accept either a
 * JSON/XML body or a URL-encoded form. The form variants first copy the known keys into a DTO
 * through convertParamToCollectionDTO, so both variants reach the same API call. Edit results are
 * HTML-encoded before they are returned, while create, remove and lookup results go back as the
 * API produces them. The write endpoints carry auditing annotations under the MetaCollection
 * target type declared on the class.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.MetamanCollectionAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetamanCollectionDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint in the class requires the ROLE_USER authority, and the auditing target type is
 * declared once here for the audited methods below.
 */
@Secured({ "ROLE_USER" })
@AuditingType(targetType = "MetaCollection")
@RestController
@RequestMapping(path = "/metaman-collection-resource", produces = { "application/json", "application/xml" })
public class MetamanCollectionResource {

	// Created with new rather than injected by Spring, so each controller instance owns its own
	// API object.
	private MetamanCollectionAPI collectionAPI = new MetamanCollectionAPI();
	
	// Passes an empty list to the binder, so no request field is excluded from binding for this
	// controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		String[] disallowedFields = new String[] {};
		binder.setDisallowedFields(disallowedFields);
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.collectionuuid}", parameterDescription = "${p1.collectionname}")
	@PostMapping(path = "/create-collection", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createCollection(
		@RequestBody MetamanCollectionDTO collectionDto) throws SQLException {
		return ResponseEntity.ok(collectionAPI.createCollection(collectionDto));
	}
	
	// Shares its path with the JSON/XML create above, and Spring selects this handler when the
	// request's content type is application/x-www-form-urlencoded.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p1}")
	@PostMapping(path = "/create-collection", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> createCollection(
		@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetamanCollectionDTO collectionDto = convertParamToCollectionDTO(formParams);
		return ResponseEntity.ok(collectionAPI.createCollection(collectionDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.collectionname}")
	@PostMapping(path = "/edit-collection/{collectionUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editCollection(
		@PathVariable String collectionUid,
		@RequestBody MetamanCollectionDTO collectionDto) throws SQLException {
		// The edit result passes through the OWASP encoder's forHtml, so characters such as < and
		// & reach the client as HTML entities.
		return ResponseEntity.ok(Encode.forHtml(collectionAPI.editCollection(collectionUid, collectionDto)));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-collection/{collectionUid}", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
	public ResponseEntity<?> editCollection(
		@PathVariable String collectionUid,
		@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		MetamanCollectionDTO collectionDto = convertParamToCollectionDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(collectionAPI.editCollection(collectionUid, collectionDto)));
	}
	
	// Removal is reachable with a plain GET keyed only by the collection uid in the path.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@GetMapping(path = "/remove-collection/{collectionUid}")
	public ResponseEntity<?> removeCollection(
		@PathVariable String collectionUid) throws SQLException {
		return ResponseEntity.ok(collectionAPI.removeCollection(collectionUid));
	}
	
	@GetMapping(path = "/visit-collection-by-collectionuid/{collectionUid}")
	public ResponseEntity<?> visitCollectionByCollectionUid(
		@PathVariable String collectionUid) throws SQLException {
		return ResponseEntity.ok(collectionAPI.getCollectionByCollectionUid(collectionUid));
	}
	
	@GetMapping(path = "/visit-all-collections")
	public ResponseEntity<?> visitAllCollections() throws SQLException {
		return ResponseEntity.ok(collectionAPI.getAllCollections());
	}
	
	// Copies five known keys into a new DTO using getFirst. A key sent twice keeps only its first
	// value, so collectionname=a&collectionname=b gives "a". A missing key leaves its field null,
	// and any other key is ignored.
	private MetamanCollectionDTO convertParamToCollectionDTO(MultiValueMap<String, String> formParams) {
		MetamanCollectionDTO collectionDto = new MetamanCollectionDTO();
		collectionDto.collectionname = formParams.getFirst("collectionname");
		collectionDto.collectionuuid = formParams.getFirst("collectionuuid");
		collectionDto.description = formParams.getFirst("description");
		collectionDto.extendattribute = formParams.getFirst("extendattribute");
		collectionDto.secondname = formParams.getFirst("secondname");
		return collectionDto;
	}

}
