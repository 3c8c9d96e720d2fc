/*
 * Manages which access directories are assigned to which file gateway user, with each assignment
 * identified by a user uid and an access directory, through FileGatewayUserDirAPI. The existence
 * check, the lookups and the single deletes take their keys from the path. Creation and the batch
 * operations take FtpUserDirDTO bodies. Each handler forwards to one API method and returns its
 * result with status 200. Only the single add and the three path-keyed deletes carry @Auditing;
 * the batch add and batch delete do not.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.FileGatewayUserDirAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDirDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;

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

@Secured("ROLE_USER")
@AuditingType(targetType = "FileGatewayUserDir")
@RestController
@RequestMapping(path = "/file-gateway-user-dir-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class FileGatewayUserDirResource {

    @Autowired
    private FileGatewayUserDirAPI dirAPI;

	// Runs before binding; the empty array disallows no field, so every field of the bound objects
	// stays bindable.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}

	// Both keys are single path segments, so neither useruid nor accessdir can contain an
	// unencoded '/'. The pair is checked as one assignment.
	@GetMapping(path = "/is-file-gateway-user-dir-exist/{useruid}/{accessdir}")
	public ResponseEntity<?> isFileGatewayUserDirExist(@PathVariable String useruid, @PathVariable String accessdir) {
		return ResponseEntity.ok(dirAPI.isFtpUserDirExist(useruid, accessdir));
	}
	
	// Returns the assignments for one user uid, whatever their directories.
	@GetMapping(path = "/visit-file-gateway-user-dir-by-user/{useruid}")
	public ResponseEntity<?> visitFileGatewayUserDirByUser(@PathVariable String useruid) {
		return ResponseEntity.ok(dirAPI.getFtpUserDirByUser(useruid));
	}
	
	@GetMapping(path = "/visit-file-gateway-user-dir-by-dir/{accessdir}")
	public ResponseEntity<?> visitFileGatewayUserDirByDir(@PathVariable String accessdir) {
		return ResponseEntity.ok(dirAPI.getFtpUserDirByDir(accessdir));
	}
	
	// The full FtpUserDirDTO comes from the body; its useruid and accessdir fields also feed the
	// audit uid and description.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.useruid}&${p1.accessdir}", parameterDescription = "#{getFileGatewayUserAccount('${p1.useruid}')}:${p1.accessdir}")
	@PostMapping(path = "/add-file-gateway-user-dir")
	public ResponseEntity<?> addFileGatewayUserDir(@RequestBody FtpUserDirDTO dirDto) {
		return ResponseEntity.ok(dirAPI.createFtpUserDir(dirDto));
	}
	
	// One body carries the whole list and goes to a single batch call; unlike the single add, no
	// @Auditing is attached.
	@PostMapping(path = "/batch-add-file-gateway-user-dirs")
	public ResponseEntity<?> batchAddFileGatewayUserDirs(@RequestBody List<FtpUserDirDTO> dtoList) {
		return ResponseEntity.ok(dirAPI.batchCreateFtpUserDir(dtoList));
	}

	// Deletion is mapped to GET, with both keys read from the path; together they name one
	// assignment.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "#{getFileGatewayUserAccount('${p1}')}:${p2}", quickEvaluate = true)
	@GetMapping(path = "/delete-file-gateway-user-dir/{useruid}/{accessdir}")
	public ResponseEntity<?> deleteFileGatewayUserDir(@PathVariable String useruid, @PathVariable String accessdir) {
		return ResponseEntity.ok(dirAPI.deleteFtpUserDir(useruid, accessdir));
	}
	
	// The batch delete takes DTOs in the body rather than path keys and, like the batch add, has
	// no @Auditing.
	@PostMapping(path = "/batch-delete-file-gateway-user-dirs")
	public ResponseEntity<?> batchDeleteFileGatewayUserDirs(@RequestBody List<FtpUserDirDTO> dtoList) {
		return ResponseEntity.ok(dirAPI.batchDeleteFtpUserDir(dtoList));
	}
	
	// Removes every directory assignment of one user uid.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getFileGatewayUserAccount('${p1}')}", quickEvaluate = true)
	@GetMapping(path = "/delete-file-gateway-user-dir-by-user/{useruid}")
	public ResponseEntity<?> deleteFileGatewayUserDirByUser(@PathVariable String useruid) {
		return ResponseEntity.ok(dirAPI.deleteByUser(useruid));
	}
	
	// Removes every assignment of one directory, across all users; the audit description is the
	// directory value itself.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p1}", quickEvaluate = true)
	@GetMapping(path = "/delete-file-gateway-user-dir-by-dir/{accessdir}")
	public ResponseEntity<?> deleteFileGatewayUserDirByDir(@PathVariable String accessdir) {
		return ResponseEntity.ok(dirAPI.deleteByDir(accessdir));
	}
}
