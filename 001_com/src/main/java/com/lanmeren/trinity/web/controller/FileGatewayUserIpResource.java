/*
 * Exposes user-to-IP entries for the file gateway as REST endpoints under
 * /file-gateway-user-ip-resource. Each handler passes its path values or body straight to the
 * injected FileGatewayUserIpAPI and returns the result in a 200 response. The controller keeps no
 * other state. The single add and the three single delete routes carry @Auditing; the two batch
 * routes do not.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.FileGatewayUserIpAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserIpDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import java.util.List;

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
@AuditingType(targetType="FileGatewayUserIp")
@RestController
@RequestMapping(path = "/file-gateway-user-ip-resource", produces = { "application/json", "application/xml" })
public class FileGatewayUserIpResource {
	
	// This is the only collaborator. Handlers pass their input to it unchanged, with no checks in
	// this class.
	@Autowired
	private FileGatewayUserIpAPI ipAPI;

	@InitBinder
	public void disAllowedFields(WebDataBinder dataBinder) {
		// The empty array blocks no field. A name added here stops that field from being bound
		// from request parameters on this controller; it has no effect on bodies read through
		// @RequestBody.
		String[] disallowed = {};
		dataBinder.setDisallowedFields(disallowed);
	}

	@GetMapping(path = "/is-file-gateway-user-ip-exist/{useruid}/{accessip}")
	public ResponseEntity<?> isFileGatewayUserIpExist(@PathVariable String useruid, @PathVariable String accessip){
		return ResponseEntity.ok(ipAPI.isFtpUserIpExist(useruid, accessip));
	}
	
	@GetMapping(path = "/visit-file-gateway-user-ip-by-user/{useruid}")
	public ResponseEntity<?> visitFileGatewayUserIpByUser(@PathVariable String useruid) {
		return ResponseEntity.ok(ipAPI.getFtpUserIpByUser(useruid));
	}
	
	@GetMapping(path = "/visit-file-gateway-user-ip-by-ip/{accessip}")
	public ResponseEntity<?> visitFileGatewayUserIpByIp(@PathVariable String accessip) {
		return ResponseEntity.ok(ipAPI.getFtpUserIpByIp(accessip));
	}
	
	// The audit uid joins the DTO's useruid and accessip with "&". The description puts the
	// account looked up from useruid before ":" and the IP.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.useruid}&${p1.accessip}", parameterDescription = "#{getFileGatewayUserAccount('${p1.useruid}')}:${p1.accessip}")
	@PostMapping(path = "/add-file-gateway-user-ip")
	public ResponseEntity<?> addFileGatewayUserIp(@RequestBody FtpUserIpDTO ipDto) {
		return ResponseEntity.ok(ipAPI.createFtpUserIp(ipDto));
	}
	
	// Unlike the single add, this route has no @Auditing, so the annotation records nothing for
	// the entries it creates.
	@PostMapping(path = "/batch-add-file-gateway-user-ips")
	public ResponseEntity<?> batchAddFileGatewayUserIps(@RequestBody List<FtpUserIpDTO> dtoList) {
		return ResponseEntity.ok(ipAPI.batchCreateFtpUserIp(dtoList));
	}
	
	// This delete is a GET with both keys in the path. The ${p1} and ${p2} in its templates line
	// up with useruid and accessip in parameter order.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}&${p2}", parameterDescription = "#{getFileGatewayUserAccount('${p1}')}:${p2}", quickEvaluate=true)
	@GetMapping(path = "/delete-file-gateway-user-ip/{useruid}/{accessip}")
	public ResponseEntity<?> deleteFileGatewayUserIp(@PathVariable String useruid, @PathVariable String accessip) {
		return ResponseEntity.ok(ipAPI.deleteFtpUserIp(useruid, accessip));
	}
	
	// This route has no @Auditing, unlike the single delete above.
	@PostMapping(path = "/batch-delete-file-gateway-user-ips")
	public ResponseEntity<?> batchDeleteFileGatewayUserIps(@RequestBody List<FtpUserIpDTO> dtoList) {
		return ResponseEntity.ok(ipAPI.batchDeleteFtpUserIp(dtoList));
	}
	
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "#{getFileGatewayUserAccount('${p1}')}", quickEvaluate=true)
	@GetMapping(path = "/delete-file-gateway-user-ip-by-user/{useruid}")
	public ResponseEntity<?> deleteFileGatewayUserIpByUser(@PathVariable String useruid){
		// Only the user uid is passed, so the API decides which entries are removed.
		return ResponseEntity.ok(ipAPI.deleteByUser(useruid));
	}
	
	// Only an IP is available here, so the audit description is that raw value and no account
	// lookup is made.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p1}", quickEvaluate=true)
	@GetMapping(path = "/delete-file-gateway-user-ip-by-ip/{accessip}")
	public ResponseEntity<?> deleteFileGatewayUserIpByIp(@PathVariable String accessip){
		return ResponseEntity.ok(ipAPI.deleteByIp(accessip));
	}
	
}
