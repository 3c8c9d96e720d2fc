/*
 * Builds and caches, for each user, a map from grantee uid plus object uid to a permission flag
 * string, drawn from the accessright, rolemember and knowledge-base permission tables.
 * getAccessRight is the entry point: under a write lock it serves a map from memory within a
 * one-second window, and otherwise calls reloadDBAccessRight. That method rebuilds every user's
 * map only when the summed row count or latest update time of accessright and rolemember has
 * changed. forceReloadDBAccessRight rebuilds unconditionally. Both locking methods hold the write
 * lock while they touch the shared maps and lastCheckObj.
 */
package com.lanmeren.trinity.security;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMetamanAccessRight;
import com.lanmeren.trinity.lib.db.IDBRoleMember;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.db.impl.DBRoleMember;
import com.lanmeren.trinity.lib.db.impl.DBUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessRightFactory {
	
	/**
	 * Keyed by trimmed userid, or by trimmed peopleuid when no userid is found; each value maps
	 * peopleuid+objectuid to a flag string.
	 */
	private Map<String, Map<String, String>> allUserAccessRight = new HashMap<String, Map<String, String>>();
	/**
	 * Time in milliseconds of each user's last pass through the reload path; the memory shortcut
	 * reads this time but never updates it.
	 */
	private Map<String, Long> userGetAccessRightLastTime = new HashMap<String, Long>();
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Row count and latest update time recorded at the last rebuild; getLastUpdateTime results are
	 * compared against it to decide whether a rebuild is needed.
	 */
	private CheckObj lastCheckObj = new CheckObj();
	
	/**
	 * Cache window in milliseconds: a user loaded at t=5000 is served from memory for a call at
	 * t=5800 (800 ≤ 1000), but goes through reloadDBAccessRight at t=6200.
	 */
	private int checkTime = 1000;
	
	@Autowired
	private IDBAccessRight dbAccessRight;
	@Autowired
	private IDBMetamanAccessRight dbMetamanAccessRight;
	private IDBRoleMember dbRoleMember = new DBRoleMember();
	
	public Map<String, String> getAccessRight(Connection conn, String userid) throws SQLException {
		
		// The write lock is taken even for the memory path, because getFromMemoryAccessRight can
		// insert into allUserAccessRight.
		lock.writeLock().lock();
		
		userid = userid.trim();
		
		Long lastTime = userGetAccessRightLastTime.get(userid);
		// The window applies only when this user already has a recorded time, so a user's first
		// request always goes through reloadDBAccessRight.
		if(lastTime != null && (System.currentTimeMillis() - lastTime) <= checkTime) {
			try {
				return getFromMemoryAccessRight(conn, userid, false);
			}finally {
				lock.writeLock().unlock();
			}
		}
		try {
		
			// reloadDBAccessRight may answer from the cache without a rebuild; either way the
			// timestamp stored below restarts the one-second window.
			Map<String, String> accessRight = reloadDBAccessRight(conn, userid);
			if(accessRight == null) {
				accessRight = new HashMap<String, String>();
			}
			
			allUserAccessRight.put(userid, accessRight);
			userGetAccessRightLastTime.put(userid, System.currentTimeMillis());
			
			return accessRight;
		}finally {
			lock.writeLock().unlock();
		}
		
		
	}
	
	/**
	 * On a miss with isCheckDBFinish false, this calls reloadDBAccessRight. With true, it stores
	 * and returns an empty map. reloadDBAccessRight calls back only with true, which ends the
	 * mutual recursion.
	 */
	public Map<String, String> getFromMemoryAccessRight(Connection conn, String userid, boolean isCheckDBFinish) throws SQLException{
		Map<String, String> accessRight = allUserAccessRight.get(userid); 
		if(accessRight == null) {//find no record
			
			if(isCheckDBFinish) {//The last check of the database has no record, so return an empty map and not check the database again
				accessRight = new HashMap<String, String>();
			}else {
				accessRight = reloadDBAccessRight(conn, userid);
			}
			
			allUserAccessRight.put(userid, accessRight);
		}
		return accessRight;
	}
	
	
	/**
	 * Rebuilds the whole cache when accessright or rolemember has changed, then returns the
	 * requested user's map; when nothing has changed it answers from memory.
	 */
	public Map<String, String> reloadDBAccessRight(Connection conn, String userid) throws SQLException{
		
		//Verify that data is available
		//Judging by count and maximum time whether updates are completed or not
		CheckObj lcObj = getLastUpdateTime(conn);
		// Objects.equals also matches a null latest time, which getTimestamp returns when SQL max
		// finds no rows.
		if(Objects.equals(lcObj.lastCheckDatetime, lastCheckObj.lastCheckDatetime) && lcObj.count == lastCheckObj.count) {
			//There are currently no updates to Roles, and there is no access to the database
			return getFromMemoryAccessRight(conn, userid, true);
		}
		
		lastCheckObj.lastCheckDatetime = lcObj.lastCheckDatetime;
		lastCheckObj.count = lcObj.count;
		
		//There have been updates to those roles. Walk through all the users and reload the access rights
		allUserAccessRight.clear();
		Set<String> allPeopleUidList = getAllPeopleuid(conn);
		
		
		// For each uid, its own accessright and knowledge-base records are applied first, then
		// those of each of its roles. Because put replaces equal keys, a later record wins for the
		// same peopleuid+objectuid.
		for(String peopleuid : allPeopleUidList) {
			
			Map<String, String> accessrightMap = new HashMap<String, String>();
			Vector<Map<String, Object>> accessrightRecords = new Vector<Map<String, Object>>();
			Vector<Map<String, Object>> roleMemberRecords = new Vector<Map<String, Object>>();
			
			//Assemble My Permissions
			dbAccessRight.getRecordsByPeople(conn, peopleuid, accessrightRecords);
			for(Map<String, Object> record : accessrightRecords) {
				putAccessRight(record, accessrightMap);
			}
			
			//Assembling Knowledge Base permissions
			dbMetamanAccessRight.getRecordsByPeople(conn, peopleuid)
					.forEach(metamanAccessRightRecord -> putMetamanAccessRight(metamanAccessRightRecord, accessrightMap));
			
			//Assemble permissions to roles to which I belong
			List<String> belongRole = new ArrayList<String>();
			dbRoleMember.getRecordsByUserUid(conn, peopleuid, roleMemberRecords);
			for(Map<String, Object> roleMemberRecord : roleMemberRecords) {
				// The RoleUID is trimmed for belongRole but passed untrimmed to the record
				// lookups.
				String roleuid = (String)roleMemberRecord.get("RoleUID");
				belongRole.add(roleuid.trim());
				accessrightRecords.clear();
				dbAccessRight.getRecordsByPeople(conn, roleuid, accessrightRecords);
				for(Map<String, Object> accessrightRecord : accessrightRecords) {
					putAccessRight(accessrightRecord, accessrightMap);
				}
				
				//Assembling Knowledge Base permissions
				dbMetamanAccessRight.getRecordsByPeople(conn, roleuid)
						.forEach(metamanAccessRightRecord -> putMetamanAccessRight(metamanAccessRightRecord, accessrightMap));
				
			}
			// Stored under the login userid so that getAccessRight's lookups by userid hit; uids
			// without a UserID keep their peopleuid as key.
			String dbUserid = getUserID(conn, peopleuid);
			if(dbUserid != null) {//a user is stored under its userid, otherwise under its peopleuid
				allUserAccessRight.put(dbUserid.trim(), accessrightMap);	
			}else {
				allUserAccessRight.put(peopleuid.trim(), accessrightMap);
			}
			
		}
		
		//Get the access rights of the requested user
		Map<String, String> accessRight = allUserAccessRight.get(userid);
		// Storing an empty map lets later memory lookups for this unknown user hit the cache
		// instead of calling reloadDBAccessRight.
		if(accessRight == null) {
			accessRight = new HashMap<String, String>();//If not found, store an empty map
			allUserAccessRight.put(userid, accessRight);
		}
		
		return accessRight;
	}
	
	
	/**
	 * Rebuilds every user's map without the change check. It leaves lastCheckObj and the per-user
	 * times untouched, so the next getAccessRight outside its window still compares counts against
	 * the old marks.
	 */
	public void forceReloadDBAccessRight(Connection conn) throws SQLException{
		lock.writeLock().lock();
		try {
			allUserAccessRight.clear();
			Set<String> allPeopleUidList = getAllPeopleuid(conn);
			
			
			for(String peopleuid : allPeopleUidList) {
				
				Map<String, String> accessrightMap = new HashMap<String, String>();
				Vector<Map<String, Object>> accessrightRecords = new Vector<Map<String, Object>>();
				Vector<Map<String, Object>> roleMemberRecords = new Vector<Map<String, Object>>();
				
				//Assemble My Permissions
				dbAccessRight.getRecordsByPeople(conn, peopleuid, accessrightRecords);
				for(Map<String, Object> record : accessrightRecords) {
					putAccessRight(record, accessrightMap);
				}
				
				//Assembling Knowledge Base permissions
				dbMetamanAccessRight.getRecordsByPeople(conn, peopleuid)
						.forEach(metamanAccessRightRecord -> putMetamanAccessRight(metamanAccessRightRecord, accessrightMap));
				
				//Assemble permissions to roles to which I belong
				List<String> belongRole = new ArrayList<String>();
				dbRoleMember.getRecordsByUserUid(conn, peopleuid, roleMemberRecords);
				for(Map<String, Object> roleMemberRecord : roleMemberRecords) {
					String roleuid = (String)roleMemberRecord.get("RoleUID");
					belongRole.add(roleuid.trim());
					accessrightRecords.clear();
					dbAccessRight.getRecordsByPeople(conn, roleuid, accessrightRecords);
					for(Map<String, Object> accessrightRecord : accessrightRecords) {
						putAccessRight(accessrightRecord, accessrightMap);
					}
					
					//Assembling Knowledge Base permissions
					dbMetamanAccessRight.getRecordsByPeople(conn, roleuid)
							.forEach(metamanAccessRightRecord -> putMetamanAccessRight(metamanAccessRightRecord, accessrightMap));
				}
				String dbUserid = getUserID(conn, peopleuid);
				if(dbUserid != null) {//a user is stored under its userid, otherwise under its peopleuid
					allUserAccessRight.put(dbUserid.trim(), accessrightMap);	
				}else {
					allUserAccessRight.put(peopleuid.trim(), accessrightMap);
				}
				
			}
		}finally {
			lock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Maps one accessright row to the key PeopleUID+ObjectUID (both trimmed) and a value of Flag1
	 * to Flag7 followed by the characters derived from Flag8.
	 */
	private void putAccessRight(Map<String, Object> accessRightRecord, Map<String, String> accessRightMap) {
		String peopleuid = (String)accessRightRecord.get("PeopleUID");
		String objectuid = (String)accessRightRecord.get("ObjectUID");
		String flag1 = (String)accessRightRecord.get("Flag1");
		String flag2 = (String)accessRightRecord.get("Flag2");
		String flag3 = (String)accessRightRecord.get("Flag3");
		String flag4 = (String)accessRightRecord.get("Flag4");
		String flag5 = (String)accessRightRecord.get("Flag5");
		String flag6 = (String)accessRightRecord.get("Flag6");
		String flag7 = (String)accessRightRecord.get("Flag7");
		String flag8 = (String)accessRightRecord.get("Flag8");
		
		//Split the value 0-3 of flag8 into two bits: flag8 and flag9
		String flag9 = "";
		// Flag8 values 0 to 3 become two binary digits: Flag1-7 of 1,1,0,0,1,0,1 with Flag8 of 2
		// give 110010110. Any other Flag8 value is appended unchanged, and flag9 stays empty.
		if("0".equals(flag8)) {
			flag8 = "0";
			flag9 = "0";
		}else if("1".equals(flag8)) {
			flag8 = "0";
			flag9 = "1";
		}else if("2".equals(flag8)) {
			flag8 = "1";
			flag9 = "0";
		}else if("3".equals(flag8)) {
			flag8 = "1";
			flag9 = "1";
		}
		
		String key = peopleuid.trim() + objectuid.trim();
		String value = flag1 + flag2 + flag3 + flag4 + flag5 + flag6 + flag7 + flag8 + flag9;
		accessRightMap.put(key, value);
	}
	
	
	//Place knowledgebase permissions into the old style trinity authorities
	private void putMetamanAccessRight(Map<String, Object> metamanAccessRightRecord, Map<String, String> accessRightMap) {
		// Same key layout and flag split as putAccessRight, with the view, add, delete, modify,
		// publish, grant, import and export flags in positions one to eight, so both sources share
		// one map.
		String peopleuid = (String)metamanAccessRightRecord.get("peopleuid");
		String objectuid = (String)metamanAccessRightRecord.get("objectuid");
		String flag1 = (String)metamanAccessRightRecord.get("viewflag");
		String flag2 = (String)metamanAccessRightRecord.get("addflag");
		String flag3 = (String)metamanAccessRightRecord.get("deleteflag");
		String flag4 = (String)metamanAccessRightRecord.get("modifyflag");
		String flag5 = (String)metamanAccessRightRecord.get("publishflag");
		String flag6 = (String)metamanAccessRightRecord.get("grantflag");
		String flag7 = (String)metamanAccessRightRecord.get("importflag");
		String flag8 = (String)metamanAccessRightRecord.get("exportflag");
		
		//Split the value 0-3 of flag8 into two bits: flag8 and flag9
		String flag9 = "";
		if("0".equals(flag8)) {
			flag8 = "0";
			flag9 = "0";
		}else if("1".equals(flag8)) {
			flag8 = "0";
			flag9 = "1";
		}else if("2".equals(flag8)) {
			flag8 = "1";
			flag9 = "0";
		}else if("3".equals(flag8)) {
			flag8 = "1";
			flag9 = "1";
		}
		
		String key = peopleuid.trim() + objectuid.trim();
		String value = flag1 + flag2 + flag3 + flag4 + flag5 + flag6 + flag7 + flag8 + flag9;
		accessRightMap.put(key, value);
	}
	
	
	/**
	 * Returns null when the filled record has no UserID entry, which sends callers to the
	 * peopleuid key.
	 */
	private String getUserID(Connection con, String useruid) throws SQLException{
		Map<String, Object> userRecord = new HashMap<String, Object>();
		IDBUser dbUser = new DBUser();
		dbUser.getRecordByUserUid(con, useruid, userRecord);
		
		return (String) userRecord.get("UserID"); 
	}

	private CheckObj getLastUpdateTime(Connection con) throws SQLException{
		
		CheckObj ret = new CheckObj();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Sums the row counts of both tables and takes their latest lastupdatetime. For
			// example, 10 accessright rows and 5 rolemember rows give a count of 15, so an added
			// or removed row changes the result.
			String sql = "with tt as ( "
					+ "  select count(*) as count, max(lastupdatetime) as lut from accessright "
					+ "  union all "
					+ "  select count(*) as count, max(lastupdatetime) as lut from rolemember "
					+ ") select sum(count), max(lut) from tt";
			
			ps = con.prepareStatement(sql);
			
			rs = ps.executeQuery();
			// With no row, the defaults of the fresh CheckObj are returned.
			if(rs.next()) {
				ret.count = rs.getInt(1);
				ret.lastCheckDatetime = rs.getTimestamp(2);
			}
			
		}finally {
			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
		}
		return ret;
		
	}
	
	
	private Set<String> getAllPeopleuid(Connection con) throws SQLException{
		Set<String> retList = new HashSet<String>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// UNION drops duplicates across both tables, and the set collapses repeats; the values
			// are stored untrimmed.
			String sql = "select distinct peopleuid from accessright "
					+ "union "
					+ "select distinct useruid from rolemember";	
			
			ps = con.prepareStatement(sql);
			
			rs = ps.executeQuery();
			while(rs.next()) {
				retList.add(rs.getString(1));
			}
			
		}finally {
			if(rs != null) {
				rs.close();
			}
			if(ps != null) {
				ps.close();
			}
		}
		
		return retList;
	}
	
	
	/**
	 * Starts at count 0 and the construction time; these initial values matter only for the first
	 * comparison in reloadDBAccessRight.
	 */
	class CheckObj {
		private int count = 0;
		private Date lastCheckDatetime = new Date();
	}
	
}
