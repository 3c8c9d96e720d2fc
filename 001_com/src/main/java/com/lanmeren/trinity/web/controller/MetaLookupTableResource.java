/*
 * REST controller for lookup-table metadata, covering list, query, create, edit and remove, with
 * every call forwarded to the injected MetaLookupTableAPI. Reads return API results directly.
 * Create and edit accept a JSON or XML MetaLookupTableDTO, and remove takes the uid from the path.
 * The three changing endpoints are audited at HIGH level, and the edit result is HTML-encoded
 * before it is returned. All endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetaLookupTableAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetaLookupTableDTO;

import java.sql.SQLException;

import org.owasp.encoder.Encode;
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
@AuditingType(targetType = "MetaLookupTable")
@RestController
@RequestMapping(path = "/meta-lookup-table-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetaLookupTableResource {

	// Spring injects this field and shares it across all requests.
	@Autowired
	private MetaLookupTableAPI metaLookupTableAPI;
	
	// Runs before data binding for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	  // Called with no names, so the disallowed-field list is empty and nothing is filtered.
	  binder.setDisallowedFields();
	}
	
	// Takes no filter and returns every lookup table the API provides.
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ok(metaLookupTableAPI.getAllMetaLookupTable());
	}
	
	// The query parameter is required; leaving it out causes a binding failure before the API is
	// called.
	@GetMapping(path = "/visit-by-metadatabaseuid")
	public ResponseEntity<?> visitByMetaDatabaseUID(@RequestParam(name = "metadatabaseuid") String metadatabaseuid) throws SQLException {
		return ok(metaLookupTableAPI.getMetaLookupTablebyMetaDatabaseUID(metadatabaseuid));
	}
	
	// The audit uid and description are taken from the body's lookuptableuid and lookuptablename
	// fields.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.lookuptableuid}", parameterDescription = "${p1.lookuptablename}")
	@PostMapping(path = "/create-meta-lookup-table", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> createMetaDatabase(@RequestBody MetaLookupTableDTO dto) throws SQLException{
		// The create result is returned without HTML encoding, unlike the edit endpoint below.
		return ok(metaLookupTableAPI.createLookupTable(dto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.lookuptableuid}", parameterDescription = "${p1.lookuptablename}")
	@PostMapping(path = "/edit-meta-lookup-table", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> editMetaDatabase(@RequestBody MetaLookupTableDTO dto) throws SQLException{
		// Encode.forHtml escapes HTML metacharacters in the API's string result, so for example
		// "<a>" is returned as "&lt;a&gt;". Clients receive the escaped text, not the raw value.
		return ok(Encode.forHtml(metaLookupTableAPI.editLookupTable(dto)));
	}
	
	// Audited with the path uid as the target.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}")
	@DeleteMapping(path = "/remove-meta-lookup-table/{lookuptableuid}")
	public ResponseEntity<?> removeMetaDatabase(@PathVariable String lookuptableuid) throws SQLException{
		return ok(metaLookupTableAPI.removeLookupTable(lookuptableuid));
	}
	
	// Looks up a single lookup table by the uid in the path.
	@GetMapping(path = "/visit-by-lookuptableuid/{lookuptableuid}")
	public ResponseEntity<?> visitByLookupTableUID(@PathVariable String lookuptableuid) throws SQLException{
		return ok(metaLookupTableAPI.getMetaLookupTableByLookupTableUID(lookuptableuid));
	}
}
