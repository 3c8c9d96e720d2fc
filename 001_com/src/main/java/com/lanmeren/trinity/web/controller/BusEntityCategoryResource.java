/*
 * Returns all business entity categories through one GET endpoint that needs ROLE_USER. The
 * handler hands the BusEntityCategoryAPI result to a 200 response and lets a SQLException
 * propagate unhandled.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.BusEntityCategoryAPI;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Secured({"ROLE_USER"})
@RequestMapping(path = "/busentitycategory-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class BusEntityCategoryResource {

	@Autowired
	private BusEntityCategoryAPI busEntityCateAPI;
	
	// The handler takes no filter or paging input, so each call returns whatever the API yields
	// for the full category set.
	@GetMapping(path = "/visit-all")
	public ResponseEntity<?> visitAll() throws SQLException {
		return ResponseEntity.ok(busEntityCateAPI.getAllBusEntityCategories());
	}
}
