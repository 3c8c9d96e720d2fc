package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.common.util.tool.SortAliasNameComparator;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobVersionHistory;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBPluginletVersionHistory;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobFlowVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBPluginletVersionHistory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * DAO facade in which every method gets its own connection from ConnectionUtil and closes it
 * before returning. No connection or helper object is kept between calls, so separate calls do not
 * share a connection. Unchecked casts of map values in getAllListDataForJob rely on the
 * class-level suppression.
 */
@SuppressWarnings("unchecked")
public class HelpDAOImpl implements IHelpDAO {

	@Override
	public void insertDBJobStepVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid)
			throws Exception {
		IDBJobStepVersion dbjsv = new DBJobStepVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The finally block closes the connection whether or not the insert throws, and any
			// exception still reaches the caller.
			dbjsv.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobStepDMVersionRecords(Vector<Map<String, Object>> recordsStepID,
			String versionid) throws Exception {
		// A new vector per call, filled in place by the helper. The caller gets it empty when the
		// helper adds nothing.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStepDMVersion dbfrom = new DBJobStepDMVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The versionid is passed as a String on reads, while the insert methods take it as an
			// int.
			dbfrom.getRecords(conn, records, recordsStepID, versionid);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobStepDMVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid)
			throws Exception {
		IDBJobStepDMVersion dbto = new DBJobStepDMVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insertMany(conn, records, versionid, jobuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobStreamVersionRecords(String jobuid, String versionid,
			String jobversionuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStreamVersion dbfrom = new DBJobStreamVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfrom.getRecords(conn, jobuid, versionid, records, jobversionuid);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobStreamVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid,
			String jobversionuid) throws Exception {
		IDBJobStreamVersion dbto = new DBJobStreamVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDependencyRuleVersionRecords(String jobuid, String versionid,
			String jobversionuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDependencyRuleVersion dbto = new DBJobDependencyRuleVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobDependencyRuleVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid
			) throws Exception {
		IDBJobDependencyRuleVersion dbto = new DBJobDependencyRuleVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobTargetMetaTableVersionRecords(String jobuid, String versionid,
			String jobversionuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobTargetMetaTableVersion dbto = new DBJobTargetMetaTableVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobTargetMetaTableVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid
			) throws Exception {
		IDBJobTargetMetaTableVersion dbto = new DBJobTargetMetaTableVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobSourceMetaTableVersionRecords(String jobuid, String versionid,
			String jobversionuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobSourceMetaTableVersion dbto = new DBJobSourceMetaTableVersion();
		Connection conn = ConnectionUtil.getConnection();
		dbto.getRecords(conn, jobuid, versionid, records, jobversionuid);
		conn.close();
		return records;
	}

	@Override
	public void insertDBJobSourceMetaTableVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid
			) throws Exception {
		IDBJobSourceMetaTableVersion dbto = new DBJobSourceMetaTableVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Map<String, Object> getDBFlowMapVersionRecordForVC(String jobuid, String versionid, String jobflowversionuid)
			throws Exception {
		// A new map per call, filled in place by getRecordForVC. It is returned empty when nothing
		// is added.
		Map<String, Object> record = new HashMap<String, Object>();
		IDBFlowMapVersion dbfmv = new DBFlowMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfmv.getRecordForVC(conn, jobuid, versionid, record, jobflowversionuid); 
		} finally {
			conn.close();
		}
		return record;
	}

	@Override
	public void insertDBFlowMapVersion(Map<String, Object> record, int versionid, String jobflowversionuid)
			throws Exception {
		IDBFlowMapVersion dbto = new DBFlowMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbto.insert(conn, record, versionid, jobflowversionuid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobVersionHistoryRecordsEx(String jobuid) throws Exception {
		// Filled in place by getRecordsEx for the given jobuid, and returned empty when it adds
		// nothing.
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobVersionHistory dbjob = new DBJobVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjob.getRecordsEx(conn, jobuid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobVersionHistory(Map<String, Object> record) throws Exception {
		IDBJobVersionHistory dbjob = new DBJobVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjob.insert(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getDBJobFlowVersionHistoryRecordsEx(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobFlowVersionHistory dbjobf = new DBJobFlowVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjobf.getRecordsEx(conn, jobuid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBJobDAGVersionHistoryRecordsEx(String jobuid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobDAGVersionHistory dbjobf = new DBJobDAGVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjobf.getRecordsEx(conn, jobuid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public Vector<Map<String, Object>> getDBPluginletVersionHistoryRecordsEx(String uid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBPluginletVersionHistory dbjobf = new DBPluginletVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjobf.getRecordsEx(conn, uid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	@Override
	public void insertDBJobFlowVersionHistory(Map<String, Object> record) throws Exception {
		IDBJobFlowVersionHistory dbjob = new DBJobFlowVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjob.insert(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public int insertDBJobDAGVersion(Map<String, Object> record, int versionid, String jobdagversionuid) throws Exception {
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			// The returned value is whatever DBJobDAGVersion.insert reports. If the insert throws,
			// the exception propagates after the connection closes, so the initial 0 is never
			// returned for a failure.
			ret = dbjobdagver.insert(conn, record, versionid, jobdagversionuid);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public void insertDBJobDAGVersionHistory(Map<String, Object> record) throws Exception {
		IDBJobDAGVersionHistory dbjob = new DBJobDAGVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjob.insert(conn, record);
		} finally {
			conn.close();
		}
		
	}

	@Override
	public void insertDBPluginletVersionHistory(Map<String, Object> record) throws Exception {
		IDBPluginletVersionHistory dbpluginlet = new DBPluginletVersionHistory();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbpluginlet.insert(conn, record);
		} finally {
			conn.close();
		}
	}

	@Override
	public boolean checkSAPPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'SAP%'";

		s = conn.createStatement();
		r = s.executeQuery(sqltext);
		try {
			// SELECT 1 yields either no row, or rows whose first column is 1. So the result is
			// true exactly when at least one plugin name starts with "SAP". Case sensitivity of
			// the LIKE match depends on the database collation.
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			conn.close();
		}
	}

	@Override
	public boolean checkNotesPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'Notes%'";

		s = conn.createStatement();
		r = s.executeQuery(sqltext);
		try {
			// Returns true only when some plugin name starts with "Notes"; no row means false.
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			conn.close();
		}
	}

	@Override
	public boolean checkTDCopyPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'Teradata%'";

		s = conn.createStatement();
		r = s.executeQuery(sqltext);
		try {
			// Returns true only when some plugin name starts with "Teradata"; no row means false.
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			conn.close();
		}
	}

	@Override
	public Vector<Map<String, Object>> getAliasFrequencyRecords(String entityName) throws Exception {
		// Filled in place by the helper for entityName, and returned as a new vector per call.
		Vector<Map<String, Object>> freqVector = new Vector<Map<String, Object>>();
		IDBObjectAlias dbFreq = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbFreq.getFrequencyRecords(conn, entityName, freqVector);
		} finally {
			conn.close();
		}
		return freqVector;
	}

	@Override
	public Vector<Map<String, Object>> getAliasJCSAgentRecords(String entityName) throws Exception {
		Vector<Map<String, Object>> agentVector = new Vector<Map<String, Object>>();
		IDBObjectAlias dbAgent = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbAgent.getAgentRecords(conn, entityName, agentVector);
		} finally {
			conn.close();
		}
		return agentVector;
	}

	@Override
	public Vector<Map<String, Object>> getAliasFileSourceRecords(String entityName) throws Exception {
		Vector<Map<String, Object>> fsVector = new Vector<Map<String, Object>>();
		IDBObjectAlias dbFS = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbFS.getFileSourceRecords(conn, entityName, fsVector);
		} finally {
			conn.close();
		}
		return fsVector;
	}

	@Override
	public Vector<Map<String, Object>> getAliasConnectionRecords(String entityName) throws Exception {
		Vector<Map<String, Object>> connVector = new Vector<Map<String, Object>>();
		IDBObjectAlias dbConn = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbConn.getConnectionRecords(conn, entityName, connVector);
		} finally {
			conn.close();
		}
		return connVector;

	}

	@Override
	public Map<String, String> getAllConncetionRecords() throws Exception {
		Vector<Map<String, Object>> connVector = new Vector<Map<String, Object>>();
		Map<String, String> map = new HashMap<String, String>();
		IDBObjectAlias dbConn = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbConn.getAllConnectionRecords(conn, connVector);

			for (Map<String, Object> rec : connVector) {
				// Aliases are assumed unique here; a later record with the same aliasname
				// overwrites the earlier objectuid. The HashMap gives no order.
				map.put((String) rec.get("aliasname"), (String) rec.get("objectuid"));
			}
		} finally {
			conn.close();
		}
		return map;
	}

	@Override
	public Map<String, String> getEntityAliasConncetionRecords(String entityuid) throws Exception {

		Vector<Map<String, Object>> connVector = new Vector<Map<String, Object>>();
		Map<String, String> map = new HashMap<String, String>();
		// used to store connection object names of global domain
		Map<String, String> mapOfGlobal = new HashMap<String, String>();
		IDBObjectAlias dbConn = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbConn.getAllConnectionRecords(conn, connVector);

			for (Map<String, Object> rec : connVector) {
				String parentuid = (String) rec.get("parentuid");
				// Every connection record must carry a non-null parentuid, because equals is
				// called on it. Only the global test trims whitespace, so a parentuid of " global
				// " still counts as global, while the entity test needs an exact match.
				if (parentuid.equals(entityuid)) {

					map.put((String) rec.get("aliasname"), (String) rec.get("objectuid"));

				} else if (parentuid.trim().equals("global"))
					mapOfGlobal.put((String) rec.get("aliasname"), (String) rec.get("objectuid"));
				
			}
		} finally {
			conn.close();
		}

		/*
		 * for connection obejct that is under global but with the aliasname that
		 * can't be found in the map generated by code above, put it into the
		 * map
		 */
		Set<String> keyset = mapOfGlobal.keySet();
		// The merge runs only after all records are read, so an entity-level alias always beats a
		// global one with the same name, whatever order the records arrive in. For example, entity
		// {A→e1} and global {A→g1, B→g2} give {A→e1, B→g2}.
		for (String key : keyset) {

			if (!map.containsKey(key)) {
				map.put(key, mapOfGlobal.get(key));
			}
		}

		return map;
	}

	/*
	 * Return the list data from JobType, TxDateRule, Domain, Frequency,
	 * FileSource and Agent, two maps for each of them.
	 */
	@Override
	public Map<String, Object> getAllListDataForJob(String entityUid, String useruid, String userType)
			throws Exception {
		// Access rights are loaded before this method opens its own connection. The result must
		// hold "accessRight" as a Map<String, String> and "belongRole" as a Vector<String>. Other
		// value types fail with ClassCastException, and missing keys pass null to the four list
		// loaders.
		Map<String, Object> accressRightMap = loadAccessRight(useruid);
		Map<String, String> accessRight = (Map<String, String>) accressRightMap.get("accessRight");
		Vector<String> belongRole = (Vector<String>) accressRightMap.get("belongRole");
		// result map
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, String> jobTypeMap1 = new HashMap<String, String>();
		Map<String, String> jobTypeMap2 = new HashMap<String, String>();
		Map<String, String> txDateRuleMap1 = new LinkedHashMap<String, String>();
		Map<String, String> txDateRuleMap2 = new LinkedHashMap<String, String>();
		Map<String, String> domainMap1 = new HashMap<String, String>();
		Map<String, String> domainMap2 = new HashMap<String, String>();
		Map<String, String> frequencyMap1 = new HashMap<String, String>();
		Map<String, String> frequencyMap2 = new HashMap<String, String>();
		Map<String, String> fsMap1 = new HashMap<String, String>();
		Map<String, String> fsMap2 = new HashMap<String, String>();
		Map<String, String> agentMap1 = new HashMap<String, String>();
		Map<String, String> agentMap2 = new HashMap<String, String>();

		Connection conn = ConnectionUtil.getConnection();
		try {
			getReferenceList(conn, "JobType", jobTypeMap1, jobTypeMap2);

			getReferenceList(conn, "TxDateRule", txDateRuleMap1, txDateRuleMap2);

			getDomainList(conn, domainMap1, domainMap2, entityUid, useruid, userType, accessRight, belongRole);

			getFrequencyList(conn, frequencyMap1, frequencyMap2, entityUid, useruid, userType, accessRight, belongRole);

			getFileSourceList(conn, fsMap1, fsMap2, entityUid, useruid, userType, accessRight, belongRole);

			getAgentList(conn, agentMap1, agentMap2, entityUid, useruid, userType, accessRight, belongRole);

			// Only the Map1 variants are re-sorted by alias name, and only after every list has
			// been loaded. txDateRuleMap1 is left out, so it keeps the insertion order of its
			// LinkedHashMap. The Map2 variants stay HashMaps with no defined order.
			domainMap1 = sortMap(domainMap1);
			frequencyMap1= sortMap(frequencyMap1);
			fsMap1 = sortMap(fsMap1);
			agentMap1 = sortMap(agentMap1);
			jobTypeMap1 = sortMap(jobTypeMap1);
			// put into result map
			ret.put("jobTypeMap1", jobTypeMap1);
			ret.put("jobTypeMap2", jobTypeMap2);
			ret.put("txDateRuleMap1", txDateRuleMap1);
			ret.put("txDateRuleMap2", txDateRuleMap2);
			ret.put("domainMap1", domainMap1);
			ret.put("domainMap2", domainMap2);
			ret.put("frequencyMap1", frequencyMap1);
			ret.put("frequencyMap2", frequencyMap2);
			ret.put("fsMap1", fsMap1);
			ret.put("fsMap2", fsMap2);
			ret.put("agentMap1", agentMap1);
			ret.put("agentMap2", agentMap2);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Sort the map to get ordered keys
	 */
	private Map<String,String> sortMap(Map<String,String> srcMap){
		Map<String,String> ret = new LinkedHashMap<String,String>();
		List<String> list = new ArrayList<String>();
		list.addAll(srcMap.keySet());
		// Iteration order of the returned map is the comparator's order, because a LinkedHashMap
		// keeps insertion order. Keys come from a Map, so there are no duplicates, and keys the
		// comparator ranks equal are all kept.
		Collections.sort(list, new SortAliasNameComparator()); // Sort it with comparator
		for(String key:list){
			ret.put(key, srcMap.get(key));
		}
		return ret;
	}

}
