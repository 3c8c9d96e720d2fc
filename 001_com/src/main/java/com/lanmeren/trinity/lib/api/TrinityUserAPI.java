/*
 * Creates, edits, removes and lists user accounts stored through DBUser, and checks and stores
 * their passwords through DefaultCredentialsService. Writes validate the DTO fields, turn language
 * names into locale codes, and split a semicolon-separated email list. The first address goes to
 * the Email column and the rest go to XmlData. The record is then inserted or updated, and only
 * after that are the credentials saved. Reads turn each row map back into a DTO with the password
 * blanked and the addresses joined again. Each database method opens its own connection from
 * ConnectionUtil and closes it before returning.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.DefaultCredentialsService;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBGroupMember;
import com.lanmeren.trinity.lib.db.IDBNotificationList;
import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.impl.DBAccessRight;
import com.lanmeren.trinity.lib.db.impl.DBGroupMember;
import com.lanmeren.trinity.lib.db.impl.DBNotificationList;
import com.lanmeren.trinity.lib.db.impl.DBRoleMember;
import com.lanmeren.trinity.lib.db.impl.DBUser;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.DisConfigDTO;
import com.lanmeren.trinity.web.model.TrinityConfigDTO;
import com.lanmeren.trinity.web.model.TrinityUserDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state: only the injected config and authentication beans and one
 * XMLDataUtility shared by all calls.
 */
@Service
public class TrinityUserAPI {
	@Autowired
	private DISConfigAPI disConfigAPI;
	@Autowired
	private TrinityConfigAPI trinityConfigAPI;
	@Autowired
	private AuthenticationProvider auth;	
	/**
	 * Used only by seperateEmails and mergeXmlDataAndEmail to turn the extra email addresses into
	 * and out of the XmlData column.
	 */
	XMLDataUtility xmlDataUtility = new XMLDataUtility();
	
	/**
	 * Returns the new UUID. A bad field throws JCSRuntimeException before any write, a password
	 * rejected by policy throws ACException, and every flag field must be exactly "1" or "0".
	 */
	public String createTrinityUser(String createUserAccount, TrinityUserDTO userDto) throws ACException, SQLException {		
		// The UID is generated first so it can go into the row and be copied back into
		// userDto.useruid.
		String newUid = UUID.randomUUID().toString();
		Connection conn = null;
		try {
	
			String username = userDto.username;
			if( null == username || username.length() <= 0) {
				throw new JCSRuntimeException("User Name can not be empty!");
			}
					
			String activate = userDto.activate;
			if( null == activate || !(activate.equals("1") || activate.equals("0")) ) {
				throw new JCSRuntimeException("User activate value can only be 1 or 0!");
			}
	
			String defaultlang = userDto.defaultlang;
			if( null == defaultlang ) {
				throw new JCSRuntimeException("User Default can not be empty!");
			}
			
			// Matching ignores case, so "English" becomes "en_US". Any other text, such as a code
			// already in locale form, is stored unchanged.
			if(defaultlang.equalsIgnoreCase("english")) {
				defaultlang = "en_US"; 
			}
			
			if(defaultlang.equalsIgnoreCase("traditional chinese")) {
				defaultlang = "zh_TW"; 
			}
			
			if(defaultlang.equalsIgnoreCase("simplified chinese")) {
				defaultlang = "zh_CN"; 
			}
			
			String description = userDto.description;
			if( null == description ) {
				description = "";
			}
			

			// Must run before userDto.email is read below, because it cuts that field down to the
			// first address. For example "a@x;b@x; c@x" leaves email "a@x" and builds XmlData from
			// ["b@x","c@x"].
			String xmlData = seperateEmails(userDto);
			
			
			String email = userDto.email;
			if( null == email ) {
				email = "";
			}
	
			
			String localaccount = userDto.localaccount;
			if( null == localaccount || !(localaccount.equals("1") || localaccount.equals("0")) ) {
				throw new JCSRuntimeException("Local Account value can only be 1 or 0!");
			}
	
			String mobile = userDto.mobile;
			if( null == mobile ) {
				mobile = "";
			}
	
			String onlyforexecution = userDto.onlyforexecution;
			if( null == onlyforexecution || !(onlyforexecution.equals("1") || onlyforexecution.equals("0")) ) {
				throw new JCSRuntimeException("Only For Execution value can only be 1 or 0!");
			}	
			
			String ssoid  = userDto.ssoid;
			if( null == ssoid ) {
				ssoid = "";
			}
	
			String homedir = userDto.homedir;
			if( null == homedir ) {
				homedir = "";
			}
	
			String userid = userDto.userid;
			if( null == userid || userid.trim().length() < 1 ) {
				throw new JCSRuntimeException("User Id can not be empty!");
			}
	
			// New users are always stored with type "G".
			String usertype = "G";
			char[] secret = null;
	
			String password = userDto.password;
			TrinityConfigDTO config = trinityConfigAPI.getTrinityConfig();
			// The DTO carries the password Base64-encoded, and a blank value means none. An empty
			// secret makes saveCredentials return without writing anything.
			if(null != password && password.trim().length() > 0) { 
				password = StrUtil.decodeBase64(password);
				secret = password.toCharArray();
				
				// When config.authmode is "1", a non-local account may not be given a password at
				// all.
				if (config.authmode.equals("1") && localaccount.equals("0") ) {
					throw new ACException("LDAP doesn't need password!");
				}
				String msg = validatePassword(false, userid, secret,"1".equals(localaccount), "1".equals(onlyforexecution));
				
				// Only "LDAP" or "OK" is accepted, plus "Password can not be empty" when authmode
				// is "1". Any other message text becomes the ACException message.
				if(!("LDAP".equals(msg) || 
						"OK".equals(msg) || 
						("Password can not be empty".equals(msg) && config.authmode.equals("1"))
						)) {
					throw new ACException(msg);
				}				
			}else{
				secret = new char[0];
			}

			String acVersion = "";
			String savingPassword = "";
			// If several entries are named authc.version, the last one wins. Only when its value
			// is "0" is an encrypted password written to the Password column, and otherwise the
			// column is stored as "".
			List<DisConfigDTO> disConfs = disConfigAPI.getDisConfigByModule("ac");
			for(DisConfigDTO disConf:disConfs) {
				if("authc.version".equals(disConf.getConfigname())) {
					acVersion = disConf.getValue();
				}
			}
			
			if("0".equals(acVersion)){
				savingPassword = Crypto.getEncryptString(password);
			}


	
			Map<String, Object> userRecord = new HashMap<String, Object>();
	
			userRecord.put("UserUID", newUid);
			userRecord.put("UserID", userid);
			userRecord.put("UserName", username);
			userRecord.put("Description", description);
			userRecord.put("UserType", usertype);
			userRecord.put("Password", savingPassword);
			userRecord.put("Activate", activate);
			userRecord.put("Email", email);
			userRecord.put("Mobile", mobile);
			userRecord.put("DefaultLang", defaultlang);
			userRecord.put("CreatedUseruid", createUserAccount);
			userRecord.put("SSOID", ssoid);
			userRecord.put("LocalAccount", localaccount);
			userRecord.put("OnlyForExecution", onlyforexecution);
			userRecord.put("HomeDir", homedir);
			// The password change time is set on every create, whether or not a password was
			// supplied.
			userRecord.put("PwdChangeTime", this.currentTime());
			userRecord.put("XmlData", xmlData);
	
			userDto.useruid = newUid;		
			userDto.username = username;
			
			// This check uses its own connection and runs before this method opens the connection
			// used for the insert.
			if(this.isUserIdExisting(userid)) {
				throw new JCSRuntimeException("Duplicate TrinityUser Id!");
			}
	
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			// insert reports the number of rows written, and anything below 1 is treated as
			// failure.
			int ret = dbUser.insert(conn, userRecord);
	
			if( ret < 1 ) {
				throw new JCSRuntimeException("Create TrinityUser fail!");
			}

			// Runs only after the row exists, on a separate connection, so a credentials failure
			// leaves the inserted row in place.
			saveCredentials(userid, secret);
		} finally {
			// Errors from close are swallowed so they cannot hide an exception already thrown from
			// the try block.
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}
		
		return newUid;	
	}


	/**
	 * Runs the same field checks as create, but keeps the stored password when none is supplied.
	 * Returns the same userUid it was given.
	 */
	public String editTrinityUser(String userUid, TrinityUserDTO userDto) throws ACException, SQLException {
		Connection conn = null;
		try {
			
			if( null == userUid ) {
				throw new JCSRuntimeException("TrinityUser Uid can not be empty!");
			}
	
			String username = userDto.username;
			if( null == username || username.length() <= 0) {
				throw new JCSRuntimeException("User Name can not be empty!");
			}
					
			String activate = userDto.activate;
			if( null == activate || !(activate.equals("1") || activate.equals("0")) ) {
				throw new JCSRuntimeException("User activate value can only be 1 or 0!");
			}
	
			String defaultlang = userDto.defaultlang;
			if( null == defaultlang ) {
				throw new JCSRuntimeException("User Default can not be empty!");
			}
			
			if(defaultlang.equalsIgnoreCase("english")) {
				defaultlang = "en_US"; 
			}
			
			if(defaultlang.equalsIgnoreCase("traditional chinese")) {
				defaultlang = "zh_TW"; 
			}
			
			if(defaultlang.equalsIgnoreCase("simplified chinese")) {
				defaultlang = "zh_CN"; 
			}
			
			String description = userDto.description;
			if( null == description ) {
				description = "";
			}
	
			//Parse email to XmlData String
			String xmlData = seperateEmails(userDto);
			
			
			String email = userDto.email;
			if( null == email ) {
				email = "";
			}
	
			String localaccount = userDto.localaccount;
			if( null == localaccount || !(localaccount.equals("1") || localaccount.equals("0")) ) {
				throw new JCSRuntimeException("Local Account value can only be 1 or 0!");
			}
	
			String mobile = userDto.mobile;
			if( null == mobile ) {
				mobile = "";
			}
	
			String onlyforexecution = userDto.onlyforexecution;
			if( null == onlyforexecution || !(onlyforexecution.equals("1") || onlyforexecution.equals("0")) ) {
				throw new JCSRuntimeException("Only For Execution value can only be 1 or 0!");
			}
	
			char[] secret = null;
			String password = userDto.password;
			boolean bNewPassword = false;
			// Policy is checked against the userid currently stored for this UID, not the possibly
			// new id in the DTO. Passing true makes validatePassword use the session token.
			if(null != password && password.trim().length() > 0) {
				bNewPassword = true;
				password = StrUtil.decodeBase64(password);
				secret = password.toCharArray();
				
				
				String msg = validatePassword(true, getTrinityUserByUserUid(userUid).userid, secret, "1".equals(localaccount), "1".equals(onlyforexecution));
				// Unlike create, the "Password can not be empty" result is accepted whatever the
				// authmode.
				if(!("LDAP".equals(msg) || 
						"OK".equals(msg) || 
						"Password can not be empty".equals(msg)  
						)) {
					throw new ACException(msg);
				}					
				
			} else {
				// Takes the decrypted stored password, so re-encrypting it below keeps the
				// Password column as it was.
				password = getPassword(userUid);
			}
	
			String ssoid  = userDto.ssoid;
			if( null == ssoid ) {
				ssoid = "";
			}
	
			String homedir = userDto.homedir;
			if( null == homedir ) {
				homedir = "";
			}
	
			String userid = userDto.userid;
			if( null == userid || userid.trim().length() < 1 ) {
				throw new JCSRuntimeException("User Id can not be empty!");
			}
	
			
			String usertype = "G";
			
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> userRecord =  new HashMap<String, Object>();
			// The loaded map is overwritten field by field below, so columns this method never
			// sets, such as CreatedUseruid, keep their stored values.
			dbUser.getRecordByUserUid(conn, userUid, userRecord);
			
			if(userRecord.size() < 1) {
				throw new JCSRuntimeException("Trinity User Uid does not exist!");
			}
	
			String acVersion = "";
			String savingPassword = "";
			List<DisConfigDTO> disConfs = disConfigAPI.getDisConfigByModule("ac");
			for(DisConfigDTO disConf:disConfs) {
				if("authc.version".equals(disConf.getConfigname())) {
					acVersion = disConf.getValue();
				}
			}
			
			if("0".equals(acVersion)){
				savingPassword = Crypto.getEncryptString(password);
			}
			

			// Read before UserID may be replaced, so the change check below compares against the
			// stored id.
			String oldId = (String)userRecord.get("UserID");
	
	        // The account with UID "trinity" keeps its stored UserID, and every other account
	        // takes the id from the DTO.
	        if(!userUid.trim().equals("trinity")) {
	        	userRecord.put("UserID", userid);
	        }	
			userRecord.put("UserName", username);
			userRecord.put("Description", description);
			userRecord.put("UserType", usertype);
			userRecord.put("Password", savingPassword);
			userRecord.put("Activate", activate);
			userRecord.put("Email", email);
			userRecord.put("Mobile", mobile);
			userRecord.put("DefaultLang", defaultlang);
			userRecord.put("SSOID", ssoid);
			userRecord.put("LocalAccount", localaccount);
			userRecord.put("OnlyForExecution", onlyforexecution);
			userRecord.put("HomeDir", homedir);
			userRecord.put("PwdChangeTime", this.currentTime());
			userRecord.put("XmlData", xmlData);
	
	
		    // The duplicate check runs only when the id really changes, and the comparison ignores
		    // case. Changing "Alice" to "alice" therefore skips the check.
		    if(!oldId.equalsIgnoreCase(userid)) {
				if(this.isUserIdExisting(userid)) {
					throw new JCSRuntimeException("Duplicate TrinityUser!");
				}
		    }
	
			int ret = dbUser.update(conn, userUid, userRecord);
	
			if( ret < 1 ) {
				throw new JCSRuntimeException("This TrinityUser Uid does not exist!");
			}

			// Credentials are written only when a new password came in, and they are stored under
			// the DTO's userid.
			if (bNewPassword) {
				saveCredentials(userid, secret);				
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}
			
		return userUid;
	}

	
	/**
	 * The UID "trinity" is refused. The user row is deleted first, so an unknown UID throws before
	 * any related table is touched.
	 */
	public String removeTrinityUser(String userUid) throws SQLException {
		Connection conn = null;
		try {
			if( null == userUid ) {
				throw new JCSRuntimeException("TrinityUser Uid can not be empty!");
			}
	
			if (userUid.trim().equals("trinity")) {
				throw new JCSRuntimeException("TrinityUser 'root' can not be removed!");
			}
			
			IDBUser dbUser = new DBUser();
			IDBGroupMember dbGroupM = new DBGroupMember();
			IDBRoleMember dbRoleM = new DBRoleMember();
			IDBAccessRight dbAccess = new DBAccessRight();
			IDBNotificationList dbNotiList = new DBNotificationList();
			conn = ConnectionUtil.getConnection();
			
			int ret = dbUser.delete(conn, userUid);
			if( ret < 1 ) {
				throw new JCSRuntimeException("This TrinityUser Uid does not exist!");
			}
	
			// Removes the user's group memberships, role memberships, access rights and
			// notification entries that target this UID, in that order, on the same connection.
			dbGroupM.deleteByUserUid(conn, userUid);
			dbRoleM.deleteByUserUid(conn, userUid);
			dbAccess.deleteByPeople(conn, userUid);
			dbNotiList.deleteByDestUid(conn, userUid);
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}		
	
		return "Remove TrinityUser success.";
	}
		
	/**
	 * An unknown UID yields an empty map, and that throws JCSRuntimeException. The password in a
	 * returned DTO is always "".
	 */
	public TrinityUserDTO getTrinityUserByUserUid(String userUid) throws SQLException {
		TrinityUserDTO userDto = new TrinityUserDTO();
		Connection conn = null;
		try {	
			if( null == userUid ) {
				throw new JCSRuntimeException("TrinityUser Uid can not be empty!");
			}
	
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			dbUser.getRecordByUserUid(conn, userUid, record);
			// Conversion runs before the empty check, but the DTO is returned only when the row
			// was found.
			userDto = this.convertTrinityUserToDTO(record);
	
			if(record.size() <= 0) {
				throw new JCSRuntimeException("TrinityUser does not exist!");
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
	        }
		}
	
		return userDto;
	}

	/**
	* get local trinity user DTO by user uids
	*/
	public List<TrinityUserDTO> getTrinityUsersByUids(Set<String> userUids) throws SQLException {
		// All requested UIDs are fetched in one call to the DB layer, with no null or existence
		// check here. One DTO is built per row returned.
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
		try {
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbUser.getRecordByUserUids(conn, userUids, records);
	
			for(Map<String, Object> record:records) {				
				usersDto.add(this.convertTrinityUserToDTO(record));
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return usersDto;
	}

	/**
	* get local trinity user DTO by user id
	*/	
	public TrinityUserDTO getTrinityUserByUserId(String userId) throws SQLException {
		// Same flow as getTrinityUserByUserUid, but the row is looked up by the UserID column.
		TrinityUserDTO userDto = new TrinityUserDTO();
		Connection conn = null;
		try {
			if( null == userId ) {
				throw new JCSRuntimeException("TrinityUser Id can not be empty!");
			}
	
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			Map<String, Object> record = new HashMap<String, Object>();
			dbUser.getRecordByUserId(conn, userId, record);
			userDto = this.convertTrinityUserToDTO(record);
	
			if(record.size() <= 0) {
				throw new JCSRuntimeException("TrinityUser does not exist!");
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return userDto;
	}
	
	/**
	* get local trinity user DTO assigned with specific role
	*/	
	public List<TrinityUserDTO> getTrinityUsersByRoleUid(String roleUid) throws SQLException {
		// Does one user lookup per role member, using the trimmed UserUID value. Members whose
		// user row is missing are skipped, not reported.
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
		try {
			if( null == roleUid ) {
				throw new JCSRuntimeException("Role Uid can not be empty!");
			}
	
			IDBRoleMember dbRoleM = new DBRoleMember();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
		
			Vector<Map<String, Object>> roleMemberRecords = new Vector<Map<String, Object>>();
			dbRoleM.getRecordsByRoleUid(conn, roleUid, roleMemberRecords);
		
			for(Map<String, Object> roleMemberRecord:roleMemberRecords) {
				String userUid = ((String)roleMemberRecord.get("UserUID")).trim();
				Map<String, Object> userRecord = new HashMap<String, Object>();
				dbUser.getRecordByUserUid(conn, userUid, userRecord);
				if(null != userRecord && userRecord.size() > 0) {
					usersDto.add(this.convertTrinityUserToDTO(userRecord));
				}
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return usersDto;
	}
    
	/**
	* get local trinity user DTO not exist in specific role
	*/
	public List<TrinityUserDTO> getTrinityUsersNotInRole(String roleUid) throws SQLException {
		// Collects the trimmed UIDs of the role's members, then lists every user row whose UID is
		// not in that list.
		List<String> userUidList = new ArrayList<String>();
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
        try {
    		if( null == roleUid ) {
    			throw new JCSRuntimeException("Role Uid can not be empty!");
    		}
    
    		IDBRoleMember dbRoleM = new DBRoleMember();
    		IDBUser dbUser = new DBUser();
    		conn = ConnectionUtil.getConnection();
    		
        	Vector<Map<String, Object>> roleMemberRecords = new Vector<Map<String, Object>>();
        	dbRoleM.getRecordsByRoleUid(conn, roleUid, roleMemberRecords);
    
    		for(Map<String, Object> roleMemberRecord:roleMemberRecords) {
    			String userUid = ((String)roleMemberRecord.get("UserUID")).trim();
    			userUidList.add(userUid);
    		}
    		// Adding "trinity" to the exclusion list keeps that account out of every result. For
    		// example, 3 members give 4 UIDs that each user is checked against.
    		userUidList.add("trinity");
    		
    		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
    		dbUser.getRecords(conn, records);
    
    		for(Map<String, Object> record:records) {
    			String userUid = ((String)record.get("UserUID")).trim();
    			if( !userUidList.contains( userUid)) {
    				usersDto.add(this.convertTrinityUserToDTO(record));
    			}
    		}
        } finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}
    	
		return usersDto;
	}

	/**
	* get local trinity user DTO assigned with specific group
	*/
	public List<TrinityUserDTO> getTrinityUsersByGroupUid(String groupUid) throws SQLException {
		// Same per-member lookup as getTrinityUsersByRoleUid, except that groupUid goes to the DB
		// layer without a null check and member rows are read by the "UserUid" key.
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
		try {
			IDBGroupMember dbGroupM = new DBGroupMember();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
		
			Vector<Map<String, Object>> groupMemberRecords = new Vector<Map<String, Object>>();
			dbGroupM.getRecordsByGroupUid(conn, groupUid, groupMemberRecords);
		
			for(Map<String, Object> groupMemberRecord:groupMemberRecords) {
				String userUid = ((String)groupMemberRecord.get("UserUid")).trim();
				Map<String, Object> userRecord = new HashMap<String, Object>();
				dbUser.getRecordByUserUid(conn, userUid, userRecord);
				if(null != userRecord && userRecord.size() > 0) {
					usersDto.add(this.convertTrinityUserToDTO(userRecord));
				}
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return usersDto;
	}
	
	/**
	* get local trinity user DTO not exist in specific group
	*/
	public List<TrinityUserDTO> getTrinityUsersNotInGroup(String groupUid) throws SQLException {
		// Unlike getTrinityUsersNotInRole, the "trinity" account is not excluded here.
		List<String> userUidList = new ArrayList<String>();
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
		try {
			if( null == groupUid ) {
				throw new JCSRuntimeException("Group Uid can not be empty!");
			}
	
			IDBGroupMember dbGroupM = new DBGroupMember();
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
		
			Vector<Map<String, Object>> groupMemberRecords = new Vector<Map<String, Object>>();
			dbGroupM.getRecordsByGroupUid(conn, groupUid, groupMemberRecords);
	
			for(Map<String, Object> groupMemberRecord:groupMemberRecords) {
				String userUid = ((String)groupMemberRecord.get("UserUid")).trim();
				userUidList.add(userUid);
			}
			
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbUser.getRecords(conn, records);
	
			for(Map<String, Object> record:records) {
				String userUid = ((String)record.get("UserUID")).trim();
				if( !userUidList.contains( userUid)) {
					usersDto.add(this.convertTrinityUserToDTO(record));
				}
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return usersDto;
	}
	
	
	/**
	* get all local trinity user DTO 
	*/
	public List<TrinityUserDTO> getAllTrinityUsers() throws SQLException {
		// Returns one masked DTO per row from getRecords.
		List<TrinityUserDTO> usersDto = new ArrayList<TrinityUserDTO>();
		Connection conn = null;
		try {
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbUser.getRecords(conn, records);
	
			for(Map<String, Object> record:records) {
				usersDto.add(this.convertTrinityUserToDTO(record));
			}
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return usersDto;
	}
	
	/**
	* Check if user with given id exists
	*/	
	public boolean isUserIdExisting(String userid) throws SQLException {
		// Opens its own connection, so create and edit can call it before opening theirs.
		boolean ret = false;
		Connection conn = null;
		try {
			IDBUser dbUser = new DBUser();
			conn = ConnectionUtil.getConnection();
			ret = dbUser.isIdExisting(conn, userid);
		} finally {
			if(conn != null ) {
				try {
					conn.close();
				} catch (SQLException ignore) {}
			}
		}

		return ret;
	}
	
	
	/**
	* get current time string
	*/
	private String currentTime() {
		 // A new formatter is made on each call and uses the default time zone. The result is a
		 // 24-hour year-month-day hour:minute:second string.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 Date now = new Date();
		 return sdf.format(now);
    }
    

    /**
	* convert trinity user Map to DTO
	*/
	private TrinityUserDTO convertTrinityUserToDTO(Map<String, Object> record, boolean bMask) {
		// With bMask true the password is "", otherwise it is decrypted from the Password column.
		// Email is rebuilt from the Email and XmlData columns.
		TrinityUserDTO userDto = new TrinityUserDTO();
		
		String firstEmail = (String)record.get("Email");
		String xmlData = (String)record.get("XmlData");
		userDto.email = mergeXmlDataAndEmail(firstEmail, xmlData);
		userDto.activate = (String)record.get("Activate");
		String createdUseruid = (String)record.get("CreatedUseruid");
		userDto.createduseruid = createdUseruid;
		userDto.defaultlang = (String)record.get("DefaultLang");
		userDto.description = (String)record.get("Description");
		userDto.localaccount = (String)record.get("LocalAccount");
		userDto.mobile = (String)record.get("Mobile");
		userDto.onlyforexecution = (String)record.get("OnlyForExecution");

		userDto.password = bMask?"":Crypto.getDecryptString((String)record.get("Password"));
		String ssoid = (String)record.get("SSOID");
		userDto.ssoid = ssoid;
		String userid = (String)record.get("UserID");
		userDto.userid = userid;
		userDto.username = (String)record.get("UserName");
		userDto.usertype = (String)record.get("UserType");
		String useruid = (String)record.get("UserUID");
		userDto.useruid = useruid;
		String homeDir = (String)record.get("HomeDir");
		userDto.homedir= homeDir;
		return userDto;
	}

    /**
     * Every public read goes through this masked form, and only getPassword asks for the decrypted
     * value.
     */
    private TrinityUserDTO convertTrinityUserToDTO(Map<String, Object> record) {
        return convertTrinityUserToDTO(record, true);
    }
	
    /**
     * Turns credential policy results into one message string. When editing, the session's access
     * token is passed along; when creating, the three-argument check is used.
     */
    private String validatePassword(Boolean isEdit, String userid, char[] secret, Boolean localAcc, Boolean exeAcc) throws ACException, SQLException {
        String msg="";
        EnumSet<ErrorCodes> errors = EnumSet.noneOf(ErrorCodes.class);
        try(Connection conn = ConnectionUtil.getConnection()){
        	DefaultCredentialsService cService = new DefaultCredentialsService(new JdbcDaoFactoryImpl(conn));
        	try {
        		if(isEdit) {
        			String token = auth.getUser().getActoken();	
        			cService.validateCredentialsPolicy(token,userid, secret, null);
        		} else  {
        			cService.validateCredentialsPolicy(userid, secret,false);
        		}
            }
            catch(ACException e) {
            	// Warning codes are ignored. Suppressed errors are gathered only when the main
            	// error is not a warning, so a warning as the main error hides any suppressed
            	// errors.
            	if(!e.getErrorCode().isWarning()) {
        			errors.add(e.getErrorCode());
        			for(Throwable t: e.getSuppressed()) {
        				if(t instanceof ACException) {
        					ErrorCodes err = ((ACException)t).getErrorCode();
        					if(!err.isWarning()) {
        						errors.add(err);
        					}
        				}
        			}
            	}
            }

        	// Cases are checked in order: no errors gives "OK", and EAC63001 gives "LDAP" for
        	// non-local accounts or "OK" for local ones. Then come EAC62000, EAC62001 and EAC62002
        	// to EAC62005, and any other set of codes gives their messages joined.
        	if( errors.isEmpty()) {
                msg = "OK";
            }
            else if( errors.contains(ErrorCodes.EAC63001)) {
    			if(!localAcc) {
    				msg = "LDAP";
    			}
    			else {
    				msg = "OK";
    			}
            }
            else if( errors.contains(ErrorCodes.EAC62000)) {
            	msg = "Duplicate password";
    		}
    		else if( errors.contains(ErrorCodes.EAC62001)) {
            	msg = "Password length is too short";
    		}
    		else if( errors.contains(ErrorCodes.EAC62002)
    				|| errors.contains(ErrorCodes.EAC62003)
    				|| errors.contains(ErrorCodes.EAC62004)
    				|| errors.contains(ErrorCodes.EAC62005)) {
            	msg ="Weak password";
    		}
    		else {
    			StringBuilder strbuf = new StringBuilder();
    			for(ErrorCodes code : errors) {
    				strbuf.append(code.getMessage()).append('\n');
    			}            			
    			// Drops only the last newline, so two codes give "A\nB" and not "A\nB\n".
    			strbuf.setLength(strbuf.length() == 0?0:strbuf.length() - 1);
    			msg = strbuf.toString();
    		}
        }
        return msg;
    }
   

    /**
     * Does nothing for a null or empty secret. Otherwise it records the change with the caller's
     * IP address, the session token and the current time in milliseconds.
     */
    private void saveCredentials(String userid, char[] secret) throws ACException, SQLException {
    	if (null == secret || secret.length == 0) {
    		return;
    	}

    	String ip = auth.getFromIp();
        String token = auth.getUser().getActoken();
        try(Connection conn = ConnectionUtil.getConnection()){
	    	DefaultCredentialsService cService = new DefaultCredentialsService(new JdbcDaoFactoryImpl(conn));
            try {
                cService.changeCredentials("WebAPI", ip, token,userid, secret, System.currentTimeMillis(),null);
            }
            catch(ACException acException) {
                // EAC63001 becomes an IllegalArgumentException, and every other ACException is
                // rethrown as it is.
                if (ErrorCodes.EAC63001.equals(acException.getErrorCode())) {
                    throw new IllegalArgumentException("LDAP mode can't change password.");
                }
                throw acException;
            }
	   	}
    }

    /**
     * Reads the row with its own connection and returns the stored password decrypted through the
     * unmasked converter.
     */
    private String getPassword(String userUid) throws SQLException {
    	try( Connection con = ConnectionUtil.getConnection()){
	    	IDBUser dbUser = new DBUser();
	    	Map<String, Object> record = new HashMap<String, Object>();
	    	dbUser.getRecordByUserUid(con,userUid, record);
	    	return convertTrinityUserToDTO(record,false).password;
    	}
    }
    
    
    /**
     * A blank email, or a single address, returns "" and leaves userDTO.email unchanged. With two
     * or more addresses, userDTO.email is changed in place to the first part, which is not
     * trimmed, and the remaining trimmed parts are turned into XmlData.
     */
    public String seperateEmails(TrinityUserDTO userDTO) {
    	String xmlData = "";
    	
		if (userDTO.email != null && !userDTO.email.trim().isEmpty()) {
			String[] mails = userDTO.email.split(";");
			if(mails.length > 1) {
				userDTO.email = mails[0]; 
				List<String> maillist = new ArrayList<>();
				for(int i = 1; i < mails.length; i++) {
					maillist.add(mails[i].trim());
				}
				xmlData = xmlDataUtility.parseMailListToXMLStringForTrinityUser(maillist);
			}			
		}
		
		return xmlData;
    }
    
    
	/**
	 * Appends whatever the utility returns for XmlData straight after firstEmail, so any separator
	 * between the addresses has to come from that returned string.
	 */
	public String mergeXmlDataAndEmail(String firstEmail, String xmlData) {
		String retString = xmlDataUtility.parseXMLStringToMailListStringForTrinityUser(xmlData);
		retString = firstEmail + retString;
		return retString;
	}
}
