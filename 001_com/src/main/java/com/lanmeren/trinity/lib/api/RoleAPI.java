/*
 * Manages roles and role membership: creating, editing, removing and reading roles, and adding or
 * removing users in them. Each public method takes its own connection from ConnectionUtil and
 * closes it in a finally block, discarding any error from close. The existence checks open a
 * separate connection too, so createRole, editRole and addUsersToRole hold one connection while
 * briefly using another. Rows travel as column maps keyed RoleUID, RoleName, Description and
 * HomeDir, and convertRoleToDTO turns them back into RoleDTO objects.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBRole;
import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.impl.DBAccessRight;
import com.lanmeren.trinity.lib.db.impl.DBRole;
import com.lanmeren.trinity.lib.db.impl.DBRoleMember;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.RoleDTO;
import com.lanmeren.trinity.web.model.RoleMemberDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.stereotype.Service;

@Service
public class RoleAPI {
	public RoleAPI() {
		super();
	}
	
	/**
	 * Based on created role name to create role
	 * @param roleDto - Role DTO object
	 * @return the new role uid
	 * @throws SQLException
	 */
	public String createRole(RoleDTO roleDto) throws SQLException{

		// The uid is generated up front, so the same value is stored in the record, set on roleDto
		// and returned.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		
		try{
			String rolename = roleDto.rolename;
			// A null or zero-length name is rejected; a name made only of spaces passes this
			// check.
			if(null==rolename || rolename.length()<=0){
				throw new JCSRuntimeException("Role Name can not be empty!");
			}
			
			String description = roleDto.description;
			// A null description and a null home directory are stored as empty strings rather than
			// null.
			if (null == description) {
				description = "";
			}
			
			String homedir = roleDto.homedir;
			if (null == homedir) {
				homedir = "";
			}

			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> roleRecord = new HashMap<>();
			roleRecord.put("RoleUID", newUid);
			roleRecord.put("RoleName", rolename);
			roleRecord.put("Description", description);
			roleRecord.put("HomeDir", homedir);
			
			// roleDto is updated in place so the caller sees the generated uid on the same object
			// it passed in.
			roleDto.roleuid = newUid;
			roleDto.rolename = rolename;

			// The duplicate-name check runs on its own connection before the insert; how names are
			// compared is decided by DBRole.isNameExisting.
			if (isRoleNameExisting(rolename)) {
				throw new JCSRuntimeException("Duplicate Role Name!");
			}

			int ret = dbRole.insert(conn, roleRecord);
			// An insert that reports no affected row is treated as a failure.
			if (ret < 1) {
				throw new JCSRuntimeException("Create Role fail!");
			}

		}finally{
			if(conn != null){
				// Errors while closing are discarded so they cannot replace an exception already
				// thrown from the try block or turn a successful result into a failure.
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}

		return newUid;
	}

	/**
	 * Edit exist role according to role uid
	 * @param roleUid - role uid
	 * @param roleDto - Role DTO object
	 * @return the role uid
	 * @throws SQLException
	 */
	public String editRole(String roleUid, RoleDTO roleDto) throws SQLException{

		Connection conn = null;
		try{
			// Only a null uid is rejected here; an unknown uid is caught below when getRecord
			// leaves the map empty.
			if(null==roleUid){
				throw new JCSRuntimeException("Role Uid can not be empty!");
			}
			
			String rolename = roleDto.rolename;
			if(null==rolename || rolename.length()<=0){
				throw new JCSRuntimeException("Role Name can not be empty!");
			}
			
			String description = roleDto.description;
			if (null == description) {
				description = "";
			}
			
			String homedir = roleDto.homedir;
			if (null == homedir) {
				homedir = "";
			}

			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();

			Map<String, Object> roleRecord = new HashMap<>();

			// getRecord fills the map with the stored row; an empty map afterwards means no role
			// has this uid.
			dbRole.getRecord(conn, roleUid, roleRecord);
			if (roleRecord.size() < 1) {
				throw new JCSRuntimeException("Role Uid does not exist!");
			}

			String oldName = (String) roleRecord.get("RoleName");
			
			// The loaded row is reused as the update payload, so any columns other than these
			// three keep their stored values.
			roleRecord.put("RoleName", rolename);
			roleRecord.put("Description", description);
			roleRecord.put("HomeDir", homedir);

			// The duplicate check is skipped when the name changes only in letter case, e.g.
			// renaming Admin to ADMIN, so a role can keep or re-case its own name without
			// colliding with itself.
			if (!oldName.equalsIgnoreCase(rolename)) {
				if (isRoleNameExisting(rolename)) {
					throw new JCSRuntimeException("Duplicate Role Name!");
				}
			}

			int ret = dbRole.update(conn, roleUid, roleRecord);
			if (ret < 1) {
				throw new JCSRuntimeException("This Role Uid does not exist!");
			}

		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return roleUid;
	}

	/**
	 * According to role uid to remove role
	 * @param roleUid - role uid
	 * @return a success message
	 * @throws SQLException
	 */
	public String removeRole(String roleUid) throws SQLException{
		Connection conn = null;
		try{
			if(null==roleUid){
				throw new JCSRuntimeException("Role Uid can not be empty!");
			}
			
			// Trimming happens before the guard and the deletes, so surrounding spaces in the uid
			// do not affect either.
			roleUid = roleUid.trim();
			// Any uid containing the text Role, matched case-sensitively, is refused as a default
			// role: myRole1 is refused, while myrole1 is not.
			if(roleUid.indexOf("Role")>-1){
				throw new JCSRuntimeException("You can not delete default roles!");
			}

			IDBRole dbRole = new DBRole();
			IDBRoleMember dbRoleM = new DBRoleMember();
			IDBAccessRight dbAccess = new DBAccessRight();
			conn = ConnectionUtil.getConnection();

			// The role row is deleted first; if nothing was deleted the method throws, and
			// memberships and access rights are left untouched.
			int ret = dbRole.delete(conn, roleUid);
			if (ret < 1) {
				throw new JCSRuntimeException("This Role Uid does not exist!");
			}
			
			// Once the role row is gone, its membership rows and any access rights recorded for
			// its uid are deleted on the same connection.
			dbRoleM.deleteByRoleUid(conn, roleUid);
			dbAccess.deleteByPeople(conn, roleUid);
			

		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return "Remove Role success.";
	}

	/**
	 * According to role uid to get the role
	 * @param roleUid - role uid
	 * @return the role DTO
	 * @throws SQLException
	 */
	public RoleDTO getRoleByRoleUid(String roleUid) throws SQLException{
		RoleDTO roleDto = new RoleDTO();

		Connection conn = null;
		try{
			if(null==roleUid){
				throw new JCSRuntimeException("Role Uid can not be empty!");
			}
			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();
			Map<String,Object> record = new HashMap<>();
			// An unknown uid leaves the map empty, which the check below turns into an exception
			// instead of returning a DTO with null fields.
			dbRole.getRecord(conn, roleUid, record);
			
			roleDto = convertRoleToDTO(record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Role does not exist!");
			}
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}

		return roleDto;
	}

	/**
	 * Get all the role objects
	 * @return all roles
	 * @throws SQLException
	 */
	public List<RoleDTO> getAllRoles() throws SQLException {		
		List<RoleDTO> rolesDto = new ArrayList<>();
		
		Connection conn = null;
		try{
			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String,Object>> records = new Vector<>();
			// Every role row is loaded; an empty table yields an empty list.
			dbRole.getRecords(conn, records);
			
			for (Map<String, Object> record : records) {
				rolesDto.add(convertRoleToDTO(record));
			}
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}

		return rolesDto;
	}

	/**
	 * Add users to the specified role
	 * @param membersDto - Role users object
	 * @return the added user uids, separated by "/"
	 * @throws SQLException
	 */
	public String addUsersToRole(List<RoleMemberDTO> membersDto) throws SQLException{
		// A null or empty list is an error, but bad entries inside a non-empty list are skipped
		// silently.
		if (null == membersDto || membersDto.size() < 1) {
			throw new JCSRuntimeException("Role Uid or User Uid List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");

		Connection conn = null;
		try{
			IDBRoleMember dbRoleM = new DBRoleMember();
			conn = ConnectionUtil.getConnection();
			
			// Each entry is handled on its own: when any check fails the entry is skipped and the
			// loop continues, so the result lists only users actually inserted.
			for(RoleMemberDTO memberDto:membersDto){
				String roleuid = memberDto.roleuid;
				String useruid = memberDto.useruid;
				// The role and user existence checks and the pair check each open their own
				// connection, so one entry can cost up to three connections besides conn.
				if (null == roleuid || !isRoleUidExisting(roleuid)) {
					continue;
				}
				if (null == useruid || !isUserUidExisting(useruid)) {
					continue;
				}
				// The trinity user is never added to a role.
				if (useruid.trim().equals("trinity")) {
					continue;
				}
				// Existing pairs are skipped rather than inserted twice, so repeating a call adds
				// nothing and leaves those users out of the result.
				if (isPKsExisting(roleuid, useruid)) {
					continue;
				}
				
				Map<String,Object> memberRecord = new HashMap<>();
				memberRecord.put("RoleUID",roleuid);
				memberRecord.put("UserUID",useruid);
				int ret = dbRoleM.insert(conn, memberRecord);
				
				if(ret>0){
					retMsg.append(useruid+"/");
				}
			}
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}

		// Strips the trailing separator: inserting u1 and u2 builds u1/u2/ and returns u1/u2; if
		// nothing was inserted the result is an empty string.
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}
		return retMsgStr;
	}

	/**
	 * Remove users from the specified role
	 * @param membersDto - Role users object
	 * @return the removed user uids, separated by "/"
	 * @throws SQLException
	 */
	public String removeUsersFromRole(List<RoleMemberDTO> membersDto) throws SQLException{
		if (null == membersDto || membersDto.size() < 1) {
			throw new JCSRuntimeException("Role Uid or User Uid List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");

		Connection conn = null;
		try{
			IDBRoleMember dbRoleM = new DBRoleMember();
			conn = ConnectionUtil.getConnection();
			
			for (RoleMemberDTO memberDto : membersDto) {
				String roleuid = memberDto.roleuid;
				String useruid = memberDto.useruid;
				// Unlike addUsersToRole, no existence checks are made; a pair that is not a member
				// deletes zero rows and is left out of the result.
				if (null == roleuid) {
					continue;
				}
				if (null == useruid) {
					continue;
				}

				int ret = dbRoleM.deleteByRoleUidAndUserUid(conn, roleuid, useruid);
				if (ret > 0) {
					retMsg.append(useruid + "/");
				}
			}			

		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}

		String retMsgStr = retMsg.toString();
		if (retMsgStr.length() > 1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
		}
		return retMsgStr;
	}
	
	/**
	 * Each existence check opens and closes its own connection for one lookup, independent of any
	 * connection the caller holds; SQL errors propagate to the caller.
	 */
	public boolean isUserUidExisting(String userUid) throws SQLException{

		boolean ret = false;
		Connection conn = null;
		try{
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();

			ret = dbUser.isUidExisting(conn, userUid);
			
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return ret;
	}
	
	public boolean isRoleUidExisting(String roleUid) throws SQLException{

		boolean ret = false;
		Connection conn = null;
		try{
			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();

			ret = dbRole.isUidExisting(conn, roleUid);
			
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return ret;
	}
	
	public boolean isRoleNameExisting(String roleName) throws SQLException{
		boolean ret = false;
		Connection conn = null;
		try{
			IDBRole dbRole = new DBRole();
			conn = ConnectionUtil.getConnection();

			ret = dbRole.isNameExisting(conn, roleName);
			
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return ret;
	}
	
	/**
	 * Reports whether a membership row already exists for this role and user pair, which
	 * addUsersToRole uses to avoid duplicate inserts.
	 */
	public boolean isPKsExisting(String roleUid, String userUid) throws SQLException{
		boolean ret = false;
		Connection conn = null;
		try{
			IDBRoleMember dbRoleM = new DBRoleMember();
			conn = ConnectionUtil.getConnection();
			
			ret = dbRoleM.isPKsExisting(conn, roleUid, userUid);
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException e){}
			}
		}
		return ret;
	}
	
	/**
	 * Only the uid is trimmed; name, description and home directory are copied unchanged, and a
	 * missing key leaves that field null.
	 */
	private RoleDTO convertRoleToDTO(Map<String, Object> record){
		RoleDTO roleDto = new RoleDTO();
		roleDto.rolename = (String) record.get("RoleName"); 
		String roleuid = (String) record.get("RoleUID");
		if (null != roleuid) {
			roleuid = roleuid.trim();
		}
		roleDto.roleuid = roleuid;
		roleDto.description = (String) record.get("Description"); 
		roleDto.homedir = (String) record.get("HomeDir"); 
		
		return roleDto;
	}
}
