/*
 * Manages user groups and their memberships through the DB classes. Each public method opens its
 * own connection from ConnectionUtil and closes it in a finally block, ignoring close errors.
 * Empty input, duplicates and missing rows are reported by throwing JCSRuntimeException, while
 * SQLException propagates to the caller. The existence checks are public methods with their own
 * connections, so create, edit and addUsersToGroup take extra connections alongside the one they
 * hold. Removing a group also deletes its memberships, its notification-list entries and its
 * meta-report notification rows.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBGroupMember;
import com.lanmeren.trinity.lib.db.IDBMetaReportNotificationList;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.IDBUserGroup;
import com.lanmeren.trinity.lib.db.impl.DBGroupMember;
import com.lanmeren.trinity.lib.db.impl.DBMetaReportNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.db.impl.DBUserGroup;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.GroupMemberDTO;
import com.lanmeren.trinity.web.model.UserGroupDTO;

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
public class UserGroupAPI {
    
	public String createUserGroup(UserGroupDTO groupDto) throws SQLException {
		// The uid is generated up front and written into the DTO before the duplicate check, so
		// the caller's DTO carries the new uid even when the insert is then refused.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
			String  groupname  = groupDto.groupname;
			if (null==groupname || groupname.length()<=0) {
				throw new JCSRuntimeException("Group Name can not be empty!");
			}
			String  description  = groupDto.description;
			if (null==description) {
				description = "";
			}
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> groupRecord = new HashMap<String, Object>();
			groupRecord.put("GroupUid",newUid);
			groupRecord.put("GroupName",groupname);
			groupRecord.put("Description",description);
			groupDto.groupuid = newUid;
			groupDto.groupname = groupname;
			// Name uniqueness is checked through isGroupNameExisting, which uses its own
			// connection, before the insert runs on conn.
			if (this.isGroupNameExisting(groupname)) {
				throw new JCSRuntimeException("Duplicate Group Name!");
			}
			int ret = dbGroup.insert(conn, groupRecord);

			// The insert result is treated as an affected-row count; zero means nothing was
			// stored.
			if (ret < 1) {
				throw new JCSRuntimeException("Create Group fail!");
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
			
		}
		return newUid;
	}
	
	public String editUserGroup(String groupUid, UserGroupDTO groupDto) throws SQLException {
		Connection conn = null;
		try {
			if (null==groupUid) {
				throw new JCSRuntimeException("Group Uid can not be empty!");
			}
			String  groupname  = groupDto.groupname;
			if (null==groupname || groupname.length()<=0) {
				throw new JCSRuntimeException("Group Name can not be empty!");
			}
			String  description  = groupDto.description;
			if (null==description) {
				description = "";
			}
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> groupRecord = new HashMap<String, Object>();
			// getRecord fills the map with the stored row, and an empty map means the uid is
			// unknown. The same map, with name and description replaced, is passed to update, so
			// the other fetched columns go back as they were.
			dbGroup.getRecord(conn, groupUid, groupRecord);
			if (groupRecord.size() < 1) {
				throw new JCSRuntimeException("User Group Uid does not exist!");
			}
			String oldName = (String) groupRecord.get("GroupName");
			groupRecord.put("GroupName",groupname);
			groupRecord.put("Description",description);
			// Keeping the same name, even in different letter case, skips the duplicate check, so
			// "Ops" can be renamed to "OPS" without clashing with itself.
			if (!oldName.equalsIgnoreCase(groupname) &&this.isGroupNameExisting(groupname)) {
				throw new JCSRuntimeException("Duplicate Group Name!");
			}
			int ret = dbGroup.update(conn, groupUid, groupRecord);

			if (ret < 1) {
				throw new JCSRuntimeException("This Group Uid does not exist!");
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
			
		}
		return groupUid;
	}
	
	public String removeUserGroup(String groupUid) throws SQLException {
		Connection conn = null;
		try {
			if (null==groupUid) {
				throw new JCSRuntimeException("Group Uid can not be empty!");
			}
			IDBUserGroup dbGroup = new DBUserGroup();
			IDBGroupMember dbGroupM = new DBGroupMember();
			IDBNotificationList dbNotiList = new DBNotificationList();
			IDBMetaReportNotificationList dbReport = new DBMetaReportNotificationList();
			conn = ConnectionUtil.getConnection();
			// The group row is deleted first, and a zero count stops the method, so dependent rows
			// are cleaned up only for a group that existed.
			int ret = dbGroup.delete(conn, groupUid);

			if (ret < 1) {
				throw new JCSRuntimeException("This Group Uid does not exist!");
			}
			// Memberships, notification-list entries addressed to the group uid, and meta-report
			// notification rows for it are removed on the same connection.
			dbGroupM.deleteByGroupUid(conn, groupUid);
			dbNotiList.deleteByDestUid(conn, groupUid);
			dbReport.delete(conn, groupUid);
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
		}
		return "Remove UserGroup success.";
	}
	
	
	public UserGroupDTO getUserGroupByGroupUid(String groupUid) throws SQLException {
		UserGroupDTO groupDto = new UserGroupDTO();
		Connection conn = null;
		try {
			if (null==groupUid) {
				throw new JCSRuntimeException("Group Uid can not be empty!");
			}
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			dbGroup.getRecord(conn, groupUid, record);
			// Conversion runs before the emptiness check, but an empty record still ends in the
			// exception, so callers never receive a DTO built from no data.
			groupDto = this.convertUserGroupToDTO(record);
			if (record.size() <= 0) {
				throw new JCSRuntimeException("Group does not exist!");
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
		}
		return groupDto;
	}

	public List<UserGroupDTO> getAllUserGroups() throws SQLException{
		List<UserGroupDTO> groupsDto = new ArrayList<UserGroupDTO>();
		Connection conn = null;
		try {
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			// Each record that getRecords adds to the vector becomes one DTO, in vector order.
			dbGroup.getRecords(conn, records);
			for (Map<String, Object> record : records) {
				groupsDto.add(this.convertUserGroupToDTO(record));
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
		}
		return groupsDto;
	}
	
	public String addUsersToGroup(List<GroupMemberDTO> membersDto) throws SQLException {
		if (null==membersDto || membersDto.size()<1) {
			throw new JCSRuntimeException("Group Uid or User Uid List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBGroupMember dbGroupM = new DBGroupMember();
			conn = ConnectionUtil.getConnection();
			for (GroupMemberDTO memberDto : membersDto) {
				// skip members whose group or user does not exist, or that are already in the group
				String groupuid = memberDto.groupuid;
				String useruid = memberDto.useruid;
				// Each of these checks opens its own connection, so one member can cost up to
				// three extra connections besides conn.
				if (null==groupuid || !this.isGroupUidExisting(groupuid)|| 
						null==useruid || !this.isUserUidExisting(useruid) ||this.isPKsExisting(groupuid, useruid)) {
					continue;
				}
				Map<String, Object> memberRecord = new HashMap<String, Object>();
				memberRecord.put("GroupUid",groupuid);
				memberRecord.put("UserUid",useruid);
				int ret = dbGroupM.insert(conn, memberRecord);
				if (ret > 0) {
					// Only user uids whose insert affected a row are collected, joined with "/".
					// Inserting u1 and u2 gives "u1/u2/" here, and "u1/u2" after the trailing
					// slash is cut below.
					retMsg.append(useruid+"/");
				}
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
		}
		String retMsgStr = retMsg.toString();
		// With nothing inserted, the buffer stays empty and the method returns "", so callers can
		// tell that no member was added.
		if (retMsgStr.length()>1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;
	}

	public String removeUsersFromGroup(List<GroupMemberDTO> membersDto) throws SQLException{
		if (null==membersDto || membersDto.size()<1) {
			throw new JCSRuntimeException("Group Uid or User Uid List can not be empty!");
		}
		StringBuffer retMsg = new StringBuffer("");
		Connection conn = null;
		try {
			IDBGroupMember dbGroupM = new DBGroupMember();
			conn = ConnectionUtil.getConnection();
			for (GroupMemberDTO memberDto : membersDto) {
				String groupuid = memberDto.groupuid;
				String useruid = memberDto.useruid;
				// Entries missing either uid are skipped silently. Unlike adding, no existence
				// checks are made; a pair that is not a member deletes nothing and is left out of
				// the result.
				if (null==groupuid ||null==useruid) {
					continue;
				}
				int ret = dbGroupM.deleteByGroupUidAndUserUid(conn, groupuid,useruid);
				if (ret > 0) {
					retMsg.append(useruid+"/");
				}
			}
		}finally {
			if (conn!=null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}
		}
		String retMsgStr = retMsg.toString();
		if (retMsgStr.length()>1) {
			retMsgStr = retMsgStr.substring(0, retMsgStr.length()-1);
		}
		return retMsgStr;

	}
	
	
	 public boolean isUserUidExisting(String userUid) throws SQLException {
		boolean ret = false;
		Connection conn = null;
		try {
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			ret = dbUser.isUidExisting(conn, userUid);
			
		}finally {
			if (conn != null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}	
		}
		return ret;
	 }
	 
	 public boolean isGroupUidExisting(String groupUid) throws SQLException{
		 boolean ret = false;
		Connection conn = null;
		try {
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			ret =dbGroup.isUidExisting(conn, groupUid);
		}finally {
			if (conn != null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}	
		}
		return ret;
	 }
	 
	 public boolean isGroupNameExisting(String groupName) throws SQLException {
		 boolean ret = false;
		Connection conn = null;
		try {
			IDBUserGroup dbGroup = new DBUserGroup();
			conn = ConnectionUtil.getConnection();
			ret =dbGroup.isNameExisting(conn, groupName);
		}finally {
			if (conn != null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}	
		}
		return ret;
	 }
	 
	 /**
	  * Reports whether the group and user pair already has a membership row; addUsersToGroup uses
	  * this to skip duplicates.
	  */
	 public boolean isPKsExisting(String groupUid, String userUid) throws SQLException {
		 boolean ret = false;
		Connection conn = null;
		try {
			IDBGroupMember dbGroupM = new DBGroupMember();
			conn = ConnectionUtil.getConnection();
			ret =  dbGroupM.isPKsExisting(conn,groupUid,userUid);
		}finally {
			if (conn != null) {
				try {
					conn.close();
				}catch (SQLException e) {;}	
			}	
		}
		return ret;
	 }
	 
	 private UserGroupDTO convertUserGroupToDTO(Map<String, Object> record) {
		 UserGroupDTO groupDto = new UserGroupDTO();
		 groupDto.groupname = (String) record.get("GroupName");
		 String groupuid = (String) record.get("GroupUid");
		 // Only the group uid is trimmed; name and description are copied as stored.
		 if (null != groupuid) {
			 groupuid = groupuid.trim();
		 }
		groupDto.groupuid = groupuid;
		groupDto.description = (String) record.get("Description");
		return groupDto;
	 }

}
