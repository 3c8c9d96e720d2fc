package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.DriverFileUtil;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;

import java.sql.SQLException;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * DriverManagerResource is exposed as a REST API resource. In this class, it includes
 * the following endpoints.
 * '/visit-all-driver'
 */
@Secured("ROLE_USER")
@AuditingType(targetType="DriverManager")
@RestController
@RequestMapping(path = "/driver-manager-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class DriverManagerResource {
	
	/**
	 * This method is to get all jdbc drivers.
	 * @param user
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-all-driver")
	public ResponseEntity<?> visitAllDriver(User user) throws SQLException {
		// The user argument is not passed on, so every caller gets the same full driver list from
		// DriverFileUtil.
		return ResponseEntity.ok( DriverFileUtil.getAllJdbcDriver());
	}

}
