/*
 * Read-only REST controller for the layout history of a meta table, forwarding to the injected
 * MetaTableLayoutHistoryAPI. A client can first list the distinct versions for a table, then fetch
 * the history for one chosen table and version. There are no changing endpoints, so nothing here
 * is audited. All endpoints need ROLE_USER.
 */
package com.lanmeren.trinity.web.controller;

import static org.springframework.http.ResponseEntity.ok;

import com.lanmeren.trinity.lib.api.MetaTableLayoutHistoryAPI;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "MetaTableLayoutHistory")
@RestController
@RequestMapping(path = "/meta-table-layout-history-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class MetaTableLayoutHistoryResource {

	// Spring injects this field and shares it across requests.
	@Autowired
	private MetaTableLayoutHistoryAPI metaTableLayoutHistoryAPI;
	
	// Runs before binding for this controller.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
	  // With no arguments the disallowed list is empty, so every field may bind.
	  binder.setDisallowedFields();
	}
	
	// Lists the distinct versions recorded for a table; these are the values a client can pass as
	// version below.
	@GetMapping(path = "/visit-distinct-version-by-metatableuid")
	public ResponseEntity<?> visitDistinctVersionByMetaTableUID(@RequestParam String metatableuid) throws SQLException{
		return ok(metaTableLayoutHistoryAPI.getDistinctVersionByMetaTableUID(metatableuid));
	}
	
	@GetMapping(path = "/visit-by-metatableuid-and-version")
	public ResponseEntity<?> visitByMetaTableUIDAndVersion(@RequestParam String metatableuid, @RequestParam Integer version) throws SQLException{
		return ok(metaTableLayoutHistoryAPI.getByMetaTableUIDAndVersion(metatableuid, version));
	}
}
