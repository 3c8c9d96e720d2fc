/*
 * Exposes file gateway user records as REST endpoints under /file-gateway-user-resource: read one
 * or all, add, edit, delete, and check an account. Each handler forwards to the injected
 * FileGatewayUserAPI and wraps its result in a 200 response. The add, edit and delete routes carry
 * @Auditing; the reads do not.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.FileGatewayUserAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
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

@Secured("ROLE_USER")
@AuditingType(targetType="FileGatewayUser")
@RestController
@RequestMapping(path = "/file-gateway-user-resource", produces = { "application/json", "application/xml" })
public class FileGatewayUserResource {

	// This is the only dependency. Handlers add no validation before calling it.
	@Autowired
	private FileGatewayUserAPI userAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder dataBinder) {
		// The empty array blocks no field from request-parameter binding. Bodies read through
		// @RequestBody are not affected by it.
		String[] disallowed = {};
		dataBinder.setDisallowedFields(disallowed);
	}

	@GetMapping(path = "/visit-file-gateway-user/{useruid}")
	public ResponseEntity<?> visitFileGatewayUser(@PathVariable String useruid) {
		return ResponseEntity.ok(userAPI.getFtpUser(useruid));
	}
	
	@GetMapping(path = "/visit-all-file-gateway-users")
	public ResponseEntity<?> visitAllFileGatewayUsers() {
		return ResponseEntity.ok(userAPI.getAllFtpUsers());
	}
	
	// The audit uid and description come from the submitted DTO's useruid and useraccount, so they
	// are what the client sent.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.useruid}", parameterDescription = "${p1.useraccount}")
	@PostMapping(path = "/add-file-gateway-user")
	public ResponseEntity<?> addFileGatewayUser(@RequestBody FtpUserDTO userDto) {
		return ResponseEntity.ok(userAPI.insertFtpUser(userDto));
	}
	
	// Edit uses the same templates as add, so the audit record shows the account from the request
	// body, not the stored one.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1.useruid}", parameterDescription = "${p1.useraccount}")
	@PostMapping(path = "/edit-file-gateway-user")
	public ResponseEntity<?> editFileGatewayUser(@RequestBody FtpUserDTO userDto) {
		return ResponseEntity.ok(userAPI.editFtpUser(userDto));
	}
	
	// Delete is a GET. Its audit description looks the account up from the uid in the path.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription="#{getFileGatewayUserAccount('${p1}')}", quickEvaluate=true)
	@GetMapping(path = "/delete-file-gateway-user/{useruid}")
	public ResponseEntity<?> deleteFileGatewayUser(@PathVariable String useruid) {
		return ResponseEntity.ok(userAPI.removeFtpUser(useruid));
	}
	
	// This route is keyed by useraccount, while the other routes here take useruid.
	@GetMapping(path = "/is-file-gateway-user-exist/{useraccount}")
	public ResponseEntity<?> isFileGatewayUserExist(@PathVariable String useraccount){
		return ResponseEntity.ok(userAPI.isUserExist(useraccount));
	}
}
