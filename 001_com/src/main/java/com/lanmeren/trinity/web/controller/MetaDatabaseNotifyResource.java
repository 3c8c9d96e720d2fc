/*
 * REST controller for reading and bulk-updating notify entries tied to a meta database, delegating
 * both operations to the injected MetaDatabaseNotifyAPI. Both operations select by the
 * metadatabaseuid query parameter. The update takes a JSON or XML list of DTOs and is audited as
 * an Add at HIGH level, with the uid and a "MERGE" description. All endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetaDatabaseNotifyAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.MetaDatabaseNotifyDTO;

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
@AuditingType(targetType = "MetaDatabaseNotify")
@RestController
@RequestMapping(path = "/meta-database-notify-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetaDatabaseNotifyResource {

	// Spring injects this field and shares it across requests.
	@Autowired
	private MetaDatabaseNotifyAPI metaDatabaseNotifyAPI;
	
	// Runs before data binding for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	  // Passing no field names leaves the disallowed list empty, so no bound field is blocked.
	  binder.setDisallowedFields();
	}
	
	// The metadatabaseuid query parameter is required; a request without it fails binding and this
	// method is never called.
	@GetMapping(path = "/visit-by-metadatabaseuid")
	public ResponseEntity<?> visitByMetaTableUID(@RequestParam String metadatabaseuid) throws SQLException{
		return ok(metaDatabaseNotifyAPI.getByMetaDatabseUID(metadatabaseuid));
	}
	
	// The audit entry records the first argument as its uid and prefixes the description with
	// "MERGE".
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "MERGE ${p2}")
	@PostMapping(path = "/batch-update-by-metadatabaseuid")
	public ResponseEntity<?> batchUpdateByMetaDatabaseUID(@RequestParam String metadatabaseuid, @RequestBody List<MetaDatabaseNotifyDTO> dtoList) throws SQLException{
		return ok(metaDatabaseNotifyAPI.batchUpdateByMetaDatabseUID(metadatabaseuid, dtoList));
	}
}
