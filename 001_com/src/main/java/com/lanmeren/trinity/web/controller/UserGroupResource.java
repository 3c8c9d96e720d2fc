/*
 * Exposes user-group maintenance under /usergroup-resource: creating, editing and removing groups,
 * reading one or all groups, and adding or removing members. Every handler delegates to the single
 * UserGroupAPI held in groupAPI. Each handler that changes data carries an @Auditing annotation,
 * while the class-level @AuditingType supplies the default target type. Create and edit each come
 * in two forms on the same path: one binds a JSON or XML body, the other builds the DTO from form
 * fields through convertParamToUserGroupDTO. Edit and membership results are HTML-encoded before
 * they are returned; create, remove and read results are returned as the API gives them.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.UserGroupAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.GroupMemberDTO;
import com.lanmeren.trinity.web.model.UserGroupDTO;

import java.sql.SQLException;
import java.util.List;

import org.owasp.encoder.Encode;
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

@Secured({ "ROLE_USER" })
@AuditingType(targetType = "UserGroup")
@RestController
@RequestMapping(path = "/usergroup-resource", produces = { "application/json", "application/xml" })
public class UserGroupResource {
	
	// Created here with new rather than injected. Spring controllers are singletons by default, so
	// this one instance serves every request.
	private UserGroupAPI groupAPI = new UserGroupAPI();
	
	// Runs before data binding for this controller's handlers. Because it is called with no field
	// names, the disallowed list is set to empty.
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
		binder.setDisallowedFields();
	}

	// JSON or XML variant. It shares its path with the form overload below, and Spring chooses
	// between the two by the request's Content-Type.
	@Auditing(action = Action.Add, level = Level.HIGH, parameterUid = "${p1.groupuid}", parameterDescription = "${p1.groupname}")
	@PostMapping(path = "/create-usergroup", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> createGroup(
			@RequestBody UserGroupDTO groupDto) throws SQLException {
		return ResponseEntity.ok(groupAPI.createUserGroup(groupDto));
	}
	
	@Auditing(action = Action.Add, level = Level.HIGH, parameterDescription = "${p1}")
	@PostMapping(path = "/create-usergroup", consumes = { "application/x-www-form-urlencoded" })
	public ResponseEntity<?> createGroup(@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		// Only groupname and description are taken from the form, so every other DTO field keeps
		// its default value.
		UserGroupDTO groupDto = convertParamToUserGroupDTO(formParams);
		return ResponseEntity.ok(groupAPI.createUserGroup(groupDto));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2.groupname}")
	@PostMapping(path = "/edit-usergroup/{groupUid}", consumes = { "application/json", "application/xml" })
	public ResponseEntity<?> editGroup(@PathVariable String groupUid, 
			@RequestBody UserGroupDTO groupDto) throws SQLException {
		// The string from editUserGroup is passed through Encode.forHtml, so characters such as <
		// and & come back as &lt; and &amp;.
		return ResponseEntity.ok(Encode.forHtml(groupAPI.editUserGroup(groupUid, groupDto)));
	}
	
	@Auditing(action = Action.Edit, level = Level.HIGH, parameterUid = "${p1}", parameterDescription = "${p2}")
	@PostMapping(path = "/edit-usergroup/{groupUid}", consumes = { "application/x-www-form-urlencoded" })
	public ResponseEntity<?> editGroup(@PathVariable String groupUid, 
			@RequestParam MultiValueMap<String, String> formParams) throws SQLException {
		// The form conversion never sets a group uid, so in this overload the group is identified
		// only by the path variable.
		UserGroupDTO groupDto = convertParamToUserGroupDTO(formParams);
		return ResponseEntity.ok(Encode.forHtml(groupAPI.editUserGroup(groupUid, groupDto)));
	}

	// Removal is reached with a GET on the path uid, and the result of removeUserGroup is returned
	// with 200.
	@Auditing(action = Action.Delete, level = Level.HIGH, parameterUid = "${p1}",
			  parameterDescription = "#{getUserGroupName('${q1}')}",
			  quickEvaluate = true)
	@GetMapping(path = "/remove-usergroup/{groupUid}")
	public ResponseEntity<?> removeGroup(@PathVariable String groupUid)
			throws SQLException {
		return ResponseEntity.ok(groupAPI.removeUserGroup(groupUid));
	}
	
	@GetMapping(path = "/visit-usergroup-by-groupuid/{groupUid}")
	public ResponseEntity<?> visitGroupByGroupUid(@PathVariable String groupUid)
			throws SQLException {
		return ResponseEntity.ok(groupAPI.getUserGroupByGroupUid(groupUid));
	}
	
	@GetMapping(path = "/visit-all-usergroups")
	public ResponseEntity<?> visitAllGroups()
			throws SQLException {
		return ResponseEntity.ok(groupAPI.getAllUserGroups());
	}
	
	// The whole member list goes to addUsersToGroup in one call, and an empty JSON array reaches
	// it as an empty list.
	@Auditing(targetType = "GroupMember", action = Action.Add, level = Level.HIGH, parameterDescription = "Add users to group [${p1}]")
        @PostMapping(path = "/add-users-to-group", consumes = { "application/json", "application/xml" })
        public ResponseEntity<?> addUsersToGroup(
                @RequestBody List<GroupMemberDTO> membersDto) throws SQLException {
                return ResponseEntity.ok(Encode.forHtml(groupAPI.addUsersToGroup(membersDto)));
        }

        // Same shape as addUsersToGroup: one batch call with the whole list, and the result is
        // HTML-encoded before it is returned.
        @Auditing(targetType = "GroupMember", action = Action.Delete, level = Level.HIGH, parameterDescription = "Delete users from group [${p1}]")
        @PostMapping(path = "/remove-users-from-group", consumes = { "application/json", "application/xml" })
        public ResponseEntity<?> removeUsersFromGroup(
                @RequestBody List<GroupMemberDTO> membersDto) throws SQLException {
                return ResponseEntity.ok(Encode.forHtml(groupAPI.removeUsersFromGroup(membersDto)));
        }
	
	// Uses getFirst, so a form body of groupname=a&groupname=b gives the DTO "a", and a field
	// absent from the form is left null.
	private UserGroupDTO convertParamToUserGroupDTO(MultiValueMap<String, String> formParams) {
		UserGroupDTO groupDto = new UserGroupDTO();
		groupDto.description = formParams.getFirst("description");
		groupDto.groupname = formParams.getFirst("groupname");
		return groupDto;
	}

}
