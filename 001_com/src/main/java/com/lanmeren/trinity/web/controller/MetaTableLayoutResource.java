/*
 * REST controller for the column layouts of meta tables. It reads layouts by table uid or by
 * database uid, and replaces a table's layouts from a list of DTOs, all through the injected
 * MetaTableLayoutAPI. The batch update accepts JSON or XML and is audited as an Add at HIGH level,
 * with the table uid and the list as audit parameters. All endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetaTableLayoutAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "MetaTableLayout")
@RestController
@RequestMapping(path = "/meta-table-layout-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetaTableLayoutResource {
	
	// Spring injects this field and shares it across all requests.
	@Autowired
	private MetaTableLayoutAPI metaTableLayoutAPI;
	
	// Runs before data binding for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	  // Called with no names, so the disallowed-field list is empty and no field is blocked.
	  binder.setDisallowedFields();
	}
	
	// Selects layouts for a single table through the required metatableuid query parameter.
	@GetMapping(path = "/visit-meta-table-layouts-by-metatableuid")
	public ResponseEntity<?> visitMetaTableLayoutsByMetaTableUID(@RequestParam String metatableuid) throws SQLException{
		return ok(metaTableLayoutAPI.getMetaTableLayoutByMetaTableUID(metatableuid));
	}
	
	// Selects layouts across a whole meta database through the required metadatabaseuid query
	// parameter.
	@GetMapping(path = "/visit-meta-table-layouts-by-metadatabaseuid")
	public ResponseEntity<?> visitMetaTableLayoutsByMetaDatabaseUID(@RequestParam String metadatabaseuid) throws SQLException{
		return ok(metaTableLayoutAPI.getMetaTableLayoutByMetaDatabaseUID(metadatabaseuid));
	}
	
	// Audits the first argument as the uid and the second, the DTO list, as the description.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/batch-update-by-metatablueuid", consumes = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
	public ResponseEntity<?> batchUpdateByMetaTableUID(@RequestParam String metatableuid, @RequestBody List<MetadataTableLayoutDTO> dtoList) throws SQLException{
		// The uid and the full list reach the API together in a single batch call.
		return ok(metaTableLayoutAPI.batchUpdateByMetaTableUID(metatableuid, dtoList));
	}
}
