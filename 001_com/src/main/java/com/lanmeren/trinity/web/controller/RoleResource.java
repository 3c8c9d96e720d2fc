package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.RoleAPI;
import com.lanmeren.trinity.lib.api.RoleMemberAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.RoleDTO;
import com.lanmeren.trinity.web.model.RoleMemberDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Class RoleResource.
 * @ClassName: RoleResource
 */
@Secured({"ROLE_USER"})
@AuditingType(targetType = "Role")
@RestController
@RequestMapping(path = "/role-resource", produces = { "application/json","application/xml" })
public class RoleResource {
	
	/** The role API. */
	private RoleAPI roleAPI = new RoleAPI();
	
	/** The role member API. */
	@Autowired
	private RoleMemberAPI roleMemberAPI;
	
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields(new String[] {});
	}

	/**
	 * Creates the role.
	 * @Description: create a new role
	 * @param roleDto the role dto
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@Auditing(action = Action.Add,level = Level.HIGH,parameterUid = "${p1.roleuid}",parameterDescription = "${p1.rolename}")
	@PostMapping(path = "/create-role" ,consumes = { "application/json","application/xml" })
	public ResponseEntity<?> createRole(@RequestBody RoleDTO roleDto) throws SQLException {
		return ResponseEntity.ok(roleAPI.createRole(roleDto));
	}
	
	/**
	 * Creates a new role
	 * @Description: creates a new role
	 * @param formParams Must contains 'rolename' and 'description'
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add,level = Level.HIGH,parameterDescription = "${p1}")
	@PostMapping(path = "/create-role", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> createRole(@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		RoleDTO roleDto = convertParamToRoleDTO(formParams);
		return ResponseEntity.ok(roleAPI.createRole(roleDto));
	}

	/**
	 * Edits the role.
	 * @Description: edit a exists role
	 * @param roleUid the role uid
	 * @param roleDto the role dto
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@Auditing(action = Action.Edit,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "${p2.rolename}")
	@PostMapping(path = "/edit-role/{roleUid}" ,consumes = { "application/json","application/xml" })
	public ResponseEntity<?> editRole(@PathVariable(name = "roleUid") String roleUid,@RequestBody RoleDTO roleDto) throws SQLException{
		return ResponseEntity.ok(Encode.forHtml(roleAPI.editRole(roleUid, roleDto)));
	}
	
	/**
	 * Edit role
	 * @Description: Edit a exists role
	 * @param roleUid Uid of the role that will be editted
	 * @param formParams Must contains 'rolename' and 'description'
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Edit,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "${p2}")
	@PostMapping(path = "/edit-role/{roleUid}", consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> editRole(@PathVariable(name = "roleUid") String roleUid, @RequestParam MultiValueMap<String, String> formParams)
			throws SQLException {
		RoleDTO roleDto = convertParamToRoleDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(roleAPI.editRole(roleUid, roleDto)));
	}


	/**
	 * Removes the role.
	 * @Description: remove a exists role(remove all users in role)
	 * @param roleUid the role uid
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@Auditing(action = Action.Delete,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "#{getRoleName('${q1}')}",quickEvaluate = true)
	@GetMapping(path = "/remove-role/{roleUid}")
	public ResponseEntity<?> removeRole(@PathVariable(name = "roleUid") String roleUid) throws SQLException{
		return ResponseEntity.ok(roleAPI.removeRole(roleUid));
	}

	/**
	 * Visit role by role uid.
	 * @Description: find the information of a exists role
	 * @param roleUid the role uid
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@GetMapping(path = "/visit-role-by-roleuid/{roleUid}")
	public ResponseEntity<?> visitRoleByRoleUid(@PathVariable(name = "roleUid") String roleUid) throws SQLException{
		return ResponseEntity.ok(roleAPI.getRoleByRoleUid(roleUid));
	}
	
	/**
	 * Visit all roles.
	 * @Description: find all information of every exists role
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@GetMapping(path = "/visit-all-roles")
	public ResponseEntity<?> visitAllRoles() throws SQLException {
		return ResponseEntity.ok(roleAPI.getAllRoles());
	}
	
	/**
	 * Add users to role.
	 * @Description: add exists user to exists role
	 * @param membersDto the members dto
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@Auditing(targetType = "RoleMember",action = Action.Add,level = Level.HIGH,parameterDescription = "Add users to role [${p1}]")
	@PostMapping(path = "/add-users-to-role",consumes = { "application/json","application/xml" })
	public ResponseEntity<?> addUsersToRole(@RequestBody List<RoleMemberDTO> membersDto) throws SQLException{
		return ResponseEntity.ok(Encode.forHtml(roleAPI.addUsersToRole(membersDto)));
	}
	
	/**
	 * Removes the users from role.
	 * @Description: remove user from role
	 * @param membersDto the members dto
	 * @return the response entity
	 * @throws SQLException the SQL exception
	 */
	@Auditing(targetType = "RoleMember",action = Action.Delete,level = Level.HIGH,parameterDescription = "Delete users from role [${p1}]")
	@PostMapping(path = "/remove-users-from-role", consumes = { "application/json","application/xml" })
	public ResponseEntity<?> removeUsersFromRole(@RequestBody List<RoleMemberDTO> membersDto) throws SQLException{
		return ResponseEntity.ok(Encode.forHtml(roleAPI.removeUsersFromRole(membersDto)));
	}
	
	/**
	 * Gets a list of role member 
	 * @Description: search the role member base on roleUID
	 * @param roleuid the roleuid
	 * @return the response entity
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-rolemember-by-roleuid")
	public ResponseEntity<?> visitRolememberByRoleUID(@RequestParam(name="roleuid") String roleuid)
			throws SQLException {
		return ResponseEntity.ok(roleMemberAPI.getRoleMemberByRoleUid(roleuid));
	}
	
	/**
	 * Gets a list of role member 
	 * @Description: search the role member base on exist user
	 * @param useruid the useruid
	 * @return the response entity
	 * @throws SQLException
	 */
	@GetMapping(path = "/visit-rolemember-by-useruid")
	public ResponseEntity<?> visitRolememberByUserUID(@RequestParam(name="useruid") String useruid)
			throws SQLException {
		return ResponseEntity.ok(roleMemberAPI.getRoleMemberByUserUid(useruid));
	}
	
	/**
	 * Convert form parameters to RoleDTO
	 * @Description: Convert RequestParam to RoleDTO
	 * @param formParams Must contains 'rolename' and 'description'
	 * @return a converted RoleDTO
	 */
	private RoleDTO convertParamToRoleDTO(MultiValueMap<String, String> formParams) {
		RoleDTO roleDto = new RoleDTO();
		roleDto.description = formParams.getFirst("description");
		roleDto.rolename = formParams.getFirst("rolename");
		return roleDto;
	}
}
