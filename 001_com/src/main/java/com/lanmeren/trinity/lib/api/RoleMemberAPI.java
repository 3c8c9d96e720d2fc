/*
 * Reads role-membership rows by role uid or by user uid through the injected IDBRoleMember. The
 * inherited convertToDTO turns each row map into a RoleMemberDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.RoleMemberDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleMemberAPI extends AbstractAPI <RoleMemberDTO>{

	@Autowired
	private IDBRoleMember dbRoleMember;
	
	public RoleMemberAPI() {
		super();
	}
	
	/**
	 * The uid is passed through unchecked, and a role with no members yields an empty list. The
	 * connection closes only after the list has been collected.
	 */
	public List<RoleMemberDTO> getRoleMemberByRoleUid(String roleuid) throws SQLException{
		
		try(Connection connection = ConnectionUtil.getConnection();) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbRoleMember.getRecordsByRoleUid(connection, roleuid, records);
			
			return records.stream().map(this::convertToDTO).collect(Collectors.toList());		
		}
	}		
	
	/**
	 * Same flow keyed by user instead of role, listing every role membership the user holds.
	 */
	public List<RoleMemberDTO> getRoleMemberByUserUid(String useruid) throws SQLException{
		
		try(Connection connection = ConnectionUtil.getConnection();) {
			Vector<Map<String, Object>> records = new Vector<>();
			dbRoleMember.getRecordsByUserUid(connection, useruid, records);
			
			return records.stream().map(this::convertToDTO).collect(Collectors.toList());		
		}
	}		

}
