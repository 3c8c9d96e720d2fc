package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBCDSJobVersion;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFunctionSetting;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBReferenceCode;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBCDSJobVersion;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFunctionSettingImpl;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBReferenceCode;
import com.lanmeren.trinity.db.impl.DBRoleMember;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class HelpDAOImpl implements IHelpDAO {

	/**
	 * Index into the eight-character flag string built in loadAccessRight, so it reads Flag2;
	 * "01000000" grants add, "10000000" does not.
	 */
	private int RIGHT_ADD = 1;

	/**
	 * Fills both directions. Duplicate values or codes overwrite, so the last row read wins.
	 */
	private void getReferenceList(Connection conn,
			String object, Map<String,String>refMap1,Map<String,String>refMap2) throws Exception {
		
		Vector <Map<String, Object>>refJobTypeVector = new Vector<Map<String, Object>>(); 		
		IDBReferenceCode dbref = new DBReferenceCode();
		dbref.getRecords(conn, object, refJobTypeVector);
		for (Map<String, Object> ref : refJobTypeVector) {
			String refcode = (String)ref.get("ReferenceCode");
			String refvalue = (String)ref.get("ReferenceValue");
			refMap1.put(refvalue, refcode);
			refMap2.put(refcode, refvalue);
		}
		
	}
	
	private void getDomainList(Connection conn, Map<String,String>domainMap1,Map<String,String>domainMap2,String entityUid, 
								String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		
		// In alias-only mode the real domains are skipped, so both maps hold aliases only.
		if (!dbFunctionSetting.isAliasOnly(conn)) { // if not enable use alias only
			Vector <Map<String, Object>>domainVector = new Vector<Map<String, Object>>(); 		
			IDBDomain dbdomain = new DBDomain();
			dbdomain.getRecords(conn, domainVector);
			for (Map<String, Object> domain : domainVector) {
				String domainuid = (String)domain.get("DomainUID");
				domainuid = domainuid.trim();
				String domainname = (String)domain.get("Name");
				domainMap1.put(domainname, domainuid);
				domainMap2.put(domainuid, domainname);
			}
		}
		
		/* Load Alias Domain */
		Map<String, String> map = new HashMap<String, String>();
		Vector <Map<String, Object>>objAliasDomainVector = new Vector<Map<String, Object>>(); 		
		IDBObjectAlias dbObjAlias = new DBObjectAlias();
		dbObjAlias.getDomainRecords(conn, entityUid, objAliasDomainVector);
		for (Map<String, Object> domain : objAliasDomainVector) {
			String domainname = (String)domain.get("aliasname");
			String parentuid = (String)domain.get("parentuid");
			parentuid = parentuid.trim();
			domainname = domainname.trim();
			
			// The checked object is parentuid plus alias name, so parent "P1" and alias "A" need a
			// right on "P1A".
			if (checkAddRight(parentuid + domainname, userUid, userType, accessRight, belongRole)) { // check object right
				// Only the first permitted alias of a name is added. An alias with the same name
				// as a loaded domain replaces its name-to-uid entry with name-to-name.
				if (!map.containsKey(domainname)) { //filter same domain name
					domainMap1.put(domainname, domainname);
					domainMap2.put(domainname, domainname);
					map.put(domainname, domainname);
				}
			}
		}
	}
	
	private void getFrequencyList(Connection conn, Map<String,String>frequencyMap1,Map<String,String>frequencyMap2, String entityUid,
									String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {		
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		// Same rule as for domains: alias-only mode loads no real frequencies.
		if (!dbFunctionSetting.isAliasOnly(conn)) {		// if not enable use alias only
			Vector <Map<String, Object>>freqVector = new Vector<Map<String, Object>>(); 	
			IDBFrequency dbfreq = new DBFrequency();
			dbfreq.getRecords(conn, freqVector);
			for (Map<String, Object> freqMap : freqVector) {
				String frequid = (String)freqMap.get("FrequencyUID");
				String freqname = (String)freqMap.get("FrequencyName");
				frequid = frequid.trim();
				
				frequencyMap1.put(freqname, frequid);
				frequencyMap2.put(frequid, freqname);
			}
		}
		
		/* Load Alias Frequency */
		Map<String, String> map = new HashMap<String, String>();
		Vector <Map<String, Object>>objAliasfreqVector = new Vector<Map<String, Object>>(); 	
		IDBObjectAlias dbFreq = new DBObjectAlias();
		dbFreq.getFrequencyRecords(conn, entityUid, objAliasfreqVector);
		for (Map<String, Object> objAliasfreqMap : objAliasfreqVector) {
			String freqname = (String)objAliasfreqMap.get("aliasname");
			String parentuid = (String)objAliasfreqMap.get("parentuid");
			
			freqname = freqname.trim();
			parentuid = parentuid.trim();
			// The right is checked on parentuid plus the trimmed frequency name.
			if (checkAddRight(parentuid + freqname, userUid, userType, accessRight, belongRole)) { // check object right
				if (!map.containsKey(freqname)) { //filter same frequency name
					frequencyMap1.put(freqname, freqname);
					frequencyMap2.put(freqname, freqname);
					map.put(freqname, freqname);
				}
			}
		}
	}
	
	private void getFileSourceList(Connection conn, Map<String,String>fsMap1,Map<String,String>fsMap2, String entityUid,
									String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		
		if (!dbFunctionSetting.isAliasOnly(conn)) {		// if not enable use alias only
			Vector <Map<String, Object>>fsVector = new Vector<Map<String, Object>>(); 		
			IDBFileSource dbfilesource = new DBFileSource();
			dbfilesource.getRecords(conn, fsVector);
			for (Map<String, Object> fs : fsVector) {
				String fsuid = (String)fs.get("FileSourceUID");
				String fsname = (String)fs.get("FileSourceName");
				fsuid = fsuid.trim();
				
				fsMap1.put(fsname, fsuid);
				fsMap2.put(fsuid, fsname);
			}
		}
		/* Load Alias FileSource */
		Map<String, String> map = new HashMap<String, String>();
		Vector <Map<String, Object>>objAliasfsVector = new Vector<Map<String, Object>>(); 		
		IDBObjectAlias dbFS = new DBObjectAlias();
		dbFS.getFileSourceRecords(conn, entityUid, objAliasfsVector);
		for (Map<String, Object> objAliasfs : objAliasfsVector) {
			String fsname = (String)objAliasfs.get("aliasname");
			String parentuid = (String)objAliasfs.get("parentuid");
			
			fsname = fsname.trim();
			parentuid = parentuid.trim();
			// Keyed as parentuid plus the trimmed file source name, the same as for domains and
			// frequencies.
			if (checkAddRight(parentuid + fsname, userUid, userType, accessRight, belongRole)) { // check object right
				if (!map.containsKey(fsname)) { //filter same file source name
					fsMap1.put(fsname, fsname);
					fsMap2.put(fsname, fsname);
					map.put(fsname, fsname);
				}
			}
		}
	}
	
	private void getAgentList(Connection conn, Map<String,String>agentMap1,Map<String,String>agentMap2, String entityUid,
								String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		
		if (!dbFunctionSetting.isAliasOnly(conn)) {		// if not enable use alias only
			Vector <Map<String, Object>>agentVector = new Vector<Map<String, Object>>(); 		
			IDBJCSAgent dbagent = new DBJCSAgent();
			dbagent.getRecords(conn, agentVector);
			for (Map<String, Object> agent : agentVector) {
				String agentuid = (String)agent.get("AgentUID");
				String agentname = (String)agent.get("AgentName");
				agentuid = agentuid.trim();
				
				agentMap1.put(agentname, agentuid);
				agentMap2.put(agentuid, agentname);
			}
			
			//Load the Virtual Agents
			Vector <Map<String, Object>>vagentVector = new Vector<Map<String, Object>>(); 		
			IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
			dbvirtualagent.getRecords(conn, vagentVector);
			for (Map<String, Object> agent : vagentVector) {
				String virtualagentuid = (String)agent.get("VirtualAgentUID");
				// The suffix keeps a virtual agent from overwriting a real agent of the same name
				// in agentMap1.
				String virtualagentname = (String)agent.get("VirtualAgentName") + "(Virtual)";
				virtualagentuid = virtualagentuid.trim();
				
				agentMap1.put(virtualagentname, virtualagentuid);
				agentMap2.put(virtualagentuid, virtualagentname);
			}
		}
		/* Load Alias Agent */
		Map<String, String> map = new HashMap<String, String>();
		Vector <Map<String, Object>>objAliasAgentVector = new Vector<Map<String, Object>>(); 		
		IDBObjectAlias dbAgent = new DBObjectAlias();
		dbAgent.getAgentRecords(conn, entityUid, objAliasAgentVector);
		for (Map<String, Object> agent : objAliasAgentVector) {
			String agentname = (String)agent.get("aliasname");
			String parentuid = (String)agent.get("parentuid");
			String targetUid = (String)agent.get("objectuid");
			agentname = agentname.trim();
			parentuid = parentuid.trim();
			if (checkAddRight(parentuid + agentname, userUid, userType, accessRight, belongRole)) { // check object right
				if (!map.containsKey(agentname)) { //filter same agent name
					// Alias agents map name to the target objectuid and go only into agentMap1, so
					// agentMap2 stays uid-to-name for real and virtual agents.
					agentMap1.put(agentname, targetUid);
					map.put(agentname, agentname);
				}
			}
		}
	}


		
	/**
	 * Returns keys "D", "F" and "J", each holding "map1" (display name to uid, or alias name to
	 * itself) and "map2" (uid to name, plus alias name to uid).
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getAllConnection(String entityUid) throws Exception {
		Map<String, Map<String, Map<String, String>>> ret = new HashMap<String, Map<String, Map<String, String>>>();
		// Called before the connection below is opened, so a failure here leaves no connection to
		// close.
		Vector<Map<String, Object>> aliasVector = getAliasConnectionRecords(entityUid);
		
		Map<String, String> connDbMap1 = new LinkedHashMap<String, String>(); 
		Map<String, String> connDbMap2 = new LinkedHashMap<String, String>();
		Map<String, String> connFTPMap1 = new LinkedHashMap<String, String>(); 
		Map<String, String> connFTPMap2 = new LinkedHashMap<String, String>();
		Map<String, String> connJDBCMap1 = new LinkedHashMap<String, String>(); 
		Map<String, String> connJDBCMap2 = new LinkedHashMap<String, String>();
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 

		Map<String, String> retDbMap2 = new LinkedHashMap<String, String>();
		Map<String, String> retFTPMap2 = new LinkedHashMap<String, String>();
		Map<String, String> retJDBCMap2 = new LinkedHashMap<String, String>();
		
		Connection conn = ConnectionUtil.getConnection(); 
		try {
			// The real connections load even in alias-only mode, because the uid-to-name maps
			// decide which type each alias belongs to.
			getConnectionList(conn, connDbMap1, connDbMap2, "D");
			getConnectionList(conn, connFTPMap1, connFTPMap2, "F");
			getConnectionList(conn, connJDBCMap1, connJDBCMap2, "J");
			
			// In alias-only mode the returned map2 holds only alias entries, while map1 still
			// lists the real connection names.
			if (!dbFunctionSetting.isAliasOnly(conn)) {
				retDbMap2.putAll(connDbMap2);
				retFTPMap2.putAll(connFTPMap2);
				retJDBCMap2.putAll(connJDBCMap2);
			}
			
			for(Map<String,Object> map : aliasVector) {
				String aliasUid = (String) map.get("objectuid");
				String aliasName = (String) map.get("aliasname");
				aliasName = aliasName.trim();
				
				// An alias whose uid is found under several types is added to each. Aliases with
				// unknown uids are dropped.
				if(connDbMap2.containsKey(aliasUid)) {
					connDbMap1.put(aliasName, aliasName);
					// This map mixes directions: uid to name for real connections, alias name to
					// uid for aliases.
					retDbMap2.put(aliasName, aliasUid);
				}
				if(connFTPMap2.containsKey(aliasUid)) {
					connFTPMap1.put(aliasName, aliasName);
					retFTPMap2.put(aliasName, aliasUid);
				}
				if(connJDBCMap2.containsKey(aliasUid)) {
					connJDBCMap1.put(aliasName, aliasName);
					retJDBCMap2.put(aliasName, aliasUid);
				}
			}
			//sort Map
			connDbMap1 = sortMap(connDbMap1);
			connFTPMap1 = sortMap(connFTPMap1);
			connJDBCMap1 = sortMap(connJDBCMap1);
			
			// Inner maps use the fixed keys "map1" and "map2", which readers of the result depend
			// on.
			Map<String, Map<String, String>> map1 = new HashMap<String, Map<String, String>>();
			map1.put("map1", connDbMap1);
			map1.put("map2", retDbMap2);
			Map<String, Map<String, String>> map2 = new HashMap<String, Map<String, String>>();
			map2.put("map1", connFTPMap1);
			map2.put("map2", retFTPMap2);
			Map<String, Map<String, String>> map3 = new HashMap<String, Map<String, String>>();
			map3.put("map1", connJDBCMap1);
			map3.put("map2", retJDBCMap2);
				
			ret.put("D",map1);
			ret.put("F",map2);
			ret.put("J",map3);
		}
		finally{
			// Closed in finally so the connection is released even when one of the loads throws.
			conn.close();
		}
		return ret;
	}
	
	//
	//get All job connection infomation: name --> uid; uid --> name
	//
	private void getConnectionList(Connection conn, Map<String,String>connMap1,Map<String,String>connMap2,String type) throws Exception {		
		IDBConnection dbconnection = new DBConnection();
		
		Vector <Map<String, Object>>conDBVector = new Vector<Map<String, Object>>(); 		
		dbconnection.getRecords(conn, type, conDBVector);
		for (Map<String, Object> map : conDBVector) {
			String conuid = (String)map.get("ConnectionUID");
			String conname = (String)map.get("ConnectionName");
			conuid = conuid.trim();

			connMap1.put(conname, conuid);
			connMap2.put(conuid, conname);
		}
	}


	/**
	 * Any failure is printed and an empty map is returned, without the "accessRight" and
	 * "belongRole" keys, so callers get null for both.
	 */
	public Map<String,Object> loadAccessRight(String userUid) {
		Map<String,Object> ret = new HashMap<String,Object>();
		Map<String,String> accessRight = new HashMap<String,String>();
		Vector<String> belongRole = new Vector<String>();
		
		try {
			Map<String,Vector<Map<String, Object>>> data = loadAccessRight();
			Vector<Map<String, Object>> recordsAccessRight = data.get("RecordsAccessRight");
			Vector<Map<String, Object>> recordsRoleMember = data.get("RecordsRoleMember");
			//key: peopleuid + objectuid   value: Flag1..Flag8 concatenated
			accessRight.clear();
			for(int i=0;i<recordsAccessRight.size();i++) {
				Map<String,Object> m = recordsAccessRight.get(i);
				String peopleuid = (String)m.get("PeopleUID");
				String objectuid = (String)m.get("ObjectUID");
				String flag1 = (String)m.get("Flag1");
				String flag2 = (String)m.get("Flag2");
				String flag3 = (String)m.get("Flag3");
				String flag4 = (String)m.get("Flag4");
				String flag5 = (String)m.get("Flag5");
				String flag6 = (String)m.get("Flag6");
				String flag7 = (String)m.get("Flag7");
				String flag8 = (String)m.get("Flag8");
				// Same key layout that checkAddRight builds. A later row with the same key
				// replaces an earlier one.
				String key = peopleuid.trim() + objectuid.trim();
				String value = flag1 + flag2 + flag3 + flag4 + flag5 + flag6 + flag7 + flag8;
				accessRight.put(key, value);
			}
			
			belongRole.clear();
			for(int i=0;i<recordsRoleMember.size();i++) {
				Map<String,Object> m = recordsRoleMember.get(i);
				String roleuid = (String)m.get("RoleUID");
				String useruid = (String)m.get("UserUID");
				// Exact match on the untrimmed UserUID; only the role uid is trimmed before use as
				// a key prefix.
				if(useruid.equals(userUid)) {
					roleuid = roleuid.trim();
					belongRole.add(roleuid);
				}
			}
			ret.put("accessRight", accessRight);
			ret.put("belongRole", belongRole);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	//Load access right
	private Map<String,Vector<Map<String, Object>>> loadAccessRight() throws Exception {
		// Also returns entity category, job and flow records; the public overload reads only the
		// access right and role member lists.
		Map<String,Vector<Map<String, Object>>> ret = new HashMap<String,Vector<Map<String, Object>>>();
		IDBAccessRight dbAccessRight = new DBAccessRight();
		IDBRoleMember dbRoleMember = new DBRoleMember();
		IDBBusEntityCategory dbentitycate = new DBBusEntityCategory();
		IDBJob dbjob = new DBJob();
		IDBJobFlow dbflow = new DBJobFlow();
		Vector <Map<String, Object>>recordsAccessRight = new Vector<Map<String, Object>>();
		Vector <Map<String, Object>>recordsRoleMember = new Vector<Map<String, Object>>();
		Vector <Map<String, Object>>recordsEntityCategory = new Vector<Map<String, Object>>();
		Vector <Map<String, Object>>recordsJob = new Vector<Map<String, Object>>();
		Vector <Map<String, Object>>recordsFlow = new Vector<Map<String, Object>>();
		
		Connection conn = ConnectionUtil.getConnection(); 
		
		try{
			dbAccessRight.getRecords(conn, recordsAccessRight);
			ret.put("RecordsAccessRight", recordsAccessRight);
			dbRoleMember.getRecords(conn, recordsRoleMember);
			ret.put("RecordsRoleMember", recordsRoleMember);
			dbentitycate.getRecords(conn, recordsEntityCategory);
			ret.put("RecordsEntityCategory", recordsEntityCategory);
			dbjob.getRecords(conn, recordsJob);
			ret.put("RecordsJob", recordsJob);
			dbflow.getRecords(conn, recordsFlow);
			ret.put("RecordsFlow", recordsFlow);
		}
		finally{
			conn.close();
		}
		return ret;
	}
	
	/*
	 * return right: ADD: 1
	 */
	public boolean checkAddRight(String objectuid, String userUid, String userType, Map<String,String>accessRight,Vector<String>belongRole) {
		// A role user ("R") passes every check; otherwise userUid plus the trimmed objectuid must
		// match a key built from trimmed PeopleUID plus ObjectUID, with no separator. userUid
		// itself is not trimmed, and a null userType throws.
		if (objectuid != null)
			objectuid = objectuid.trim();
		if(userType.equals("R")) {
			return true;
		} else if(userUid == null) {
			return false;
		} else {
			// Example: user "U1" and object "P1A" look up key "U1P1A". The user's own row is tried
			// first, then each role in belongRole; any '1' at RIGHT_ADD wins.
			String key = userUid + objectuid;
			if(accessRight.containsKey(key)) {	// the right is on the user himself
				String right = accessRight.get(key);
				// A stored flag string shorter than two characters would throw here instead of
				// returning false.
				if(right.charAt(RIGHT_ADD) == '1')
					return true;
			}
			
			for(int i=0;i<belongRole.size();i++) {	// the right is on the role which the user belong to
				String roleuid = belongRole.get(i);
				key = roleuid + objectuid;
				if(accessRight.containsKey(key)) {
					String right = accessRight.get(key);
					if(right.charAt(RIGHT_ADD) == '1')
						return true;
				}
			}
			return false;
		}
	}

	/*
	 * jobversion information
	 */
	@Override
	public Map<String, Object> getSDSJobVersionRecord(String uid, String versionid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>(); 
		
		IDBCDSJobVersion sdsjobver = new DBCDSJobVersion();
		
		// The record map is filled by the lookup and returned as is. The connection is closed even
		// if the lookup throws.
		Connection conn = ConnectionUtil.getConnection(); 
		try{
			sdsjobver.getRecordByVC(conn, uid, versionid, record);
		}
		finally{
			conn.close();
		}
		
		return record;
	}

	@Override
	public ArrayList<String> getDeletedSDSJobVersionRecords() throws Exception {
		ArrayList<String> record = new ArrayList<String>(); 
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		
		Connection conn = ConnectionUtil.getConnection(); 
		try{
			 dbjobver.getRecordsByDeleteJobUID(conn, record);
		}
		finally{
			conn.close();
		}
		return record;
	}
	
	//get job version items information
	@Override
	public Vector<Map<String,Object>> getSDSJobVersionRecordsByOrder(String jobuid) throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		
		IDBCDSJobVersion dbjobver = new DBCDSJobVersion();
		
		Connection conn = ConnectionUtil.getConnection(); 
		try{
			dbjobver.getRecordsByOrder(conn, jobuid, records);
		}
		finally{
			conn.close();
		}
		
		return records;
	}

	/**
	 * The notification rows are read before deleteByJob, because their NotificationUIDs are needed
	 * afterwards to delete the list rows.
	 */
	@Override
	public void deleteNotificationAndList(String targetUid) throws Exception{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBNotification noti = new DBNotification();
		Connection conn = ConnectionUtil.getConnection();
		try{
			//get Notification Uid
			noti.getRecordsByTargetUid(conn, records, targetUid);
			//delete noti records
			noti.deleteByJob(conn, targetUid);
			//delete notilist records
			IDBNotificationList notiList = new DBNotificationList();
			// List rows are deleted one notification at a time on the same connection. An empty
			// result deletes nothing here.
			for(Map<String,Object> record : records) {
				String notiUid = (String) record.get("NotificationUID");
				notiList.delete(conn, notiUid);
			}
		}
		finally{
			conn.close();
		}
	}
	
	
}
