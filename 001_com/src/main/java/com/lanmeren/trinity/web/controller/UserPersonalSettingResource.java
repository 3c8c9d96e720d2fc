/*
 * Serves per-user personal settings under /userpersonalsetting-resource. It can list all settings
 * of one user, create a setting from a JSON or XML body, or change the value of one named setting.
 * The injected UserPersonalSettingAPI does the work. The create and edit handlers are audited
 * under the class-level target type, and the read is not.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.UserPersonalSettingAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.UserPersonalSettingDTO;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "UserPersonalSetting")
@RestController
@RequestMapping(path = "/userpersonalsetting-resource", produces = { "application/json", "application/xml" })
public class UserPersonalSettingResource {
	
	@Autowired
	private UserPersonalSettingAPI userPersonalSettingAPI;
	
	// Returns whatever getSettingsByUserUid yields for the user uid in the path, wrapped in 200
	// OK.
	@GetMapping(path = "/visit-settings-by-useruid/{userUid}")
	public ResponseEntity<?> visitVariableByCategoryUidAndVarName(@PathVariable("userUid") String userUid)
			throws SQLException {
		return ResponseEntity.ok(userPersonalSettingAPI.getSettingsByUserUid(userUid));
	}

	// Passes the bound DTO unchanged to createSetting and returns that call's result with 200.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.getUseruid()}", parameterDescription = "${p1.getConfigname()}=${p1.getValue()}")
	@PostMapping(path = "/create-setting", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createStep(@RequestBody UserPersonalSettingDTO settingDto) throws SQLException {
		return ResponseEntity.ok(userPersonalSettingAPI.createSetting(settingDto));
	}
	
	// PATCH with the user uid and config name in the path and the new value as a required
	// parameter. If value is missing, Spring rejects the request with 400 before this method runs.
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}=${p3}")
	@PatchMapping(path = "/edit-setting/{userUid}/{configName}")
	public ResponseEntity<?> changeStepSequence(@PathVariable(name = "userUid") String userUid,
			@PathVariable(name = "configName") String configName,
			@RequestParam(name = "value") String value) throws SQLException {
		return ResponseEntity.ok(userPersonalSettingAPI.editSetting(userUid, configName, value));
	}

}
