package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBBusEntityVariable;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBDomainResource;
import com.lanmeren.trinity.db.IDBDomainVariable;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBFrequencyList;
import com.lanmeren.trinity.db.IDBJobCategoryVariable;
import com.lanmeren.trinity.db.IDBJobVariable;
import com.lanmeren.trinity.db.IDBObjectAlias;
import com.lanmeren.trinity.db.IDBReferenceCode;
import com.lanmeren.trinity.db.impl.DBBusEntityVariable;
import com.lanmeren.trinity.db.impl.DBDomain;
import com.lanmeren.trinity.db.impl.DBDomainResource;
import com.lanmeren.trinity.db.impl.DBDomainVariable;
import com.lanmeren.trinity.db.impl.DBFrequency;
import com.lanmeren.trinity.db.impl.DBFrequencyList;
import com.lanmeren.trinity.db.impl.DBJobCategoryVariable;
import com.lanmeren.trinity.db.impl.DBJobVariable;
import com.lanmeren.trinity.db.impl.DBObjectAlias;
import com.lanmeren.trinity.db.impl.DBReferenceCode;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Data access helpers for lookup and variable tables. Each public method without a Connection
 * parameter opens its own connection and closes it before returning. The overloads that take a
 * Connection leave closing it to the caller.
 */
public class HelpDAOImpl implements IHelpDAO{
	private int RIGHT_ADD = 1;
	
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	private SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
	

	@Override
	public Vector<Map<String,Object>> getDBReferenceCodeRecords(String object) throws Exception {
		Vector<Map<String,Object>> refVector = new Vector<Map<String,Object>>();
		IDBReferenceCode dbref = new DBReferenceCode();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbref.getRecords(conn, object, refVector);
		} finally {
			conn.close();
		}
		return refVector;
	}
	
	@Override
	public Vector<Map<String,Object>> getDBDomainRecords() throws Exception{
		Vector<Map<String,Object>> domainVector = new Vector<Map<String,Object>>();
		IDBDomain dbdomain = new DBDomain();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbdomain.getRecords(conn, domainVector);
		} finally {
			conn.close();
		}
		return domainVector;
	}
	
	@Override
	public Vector<Map<String,Object>> getAliasDomainRecords(String entityName) throws Exception{
		Vector<Map<String,Object>> domainVector = new Vector<Map<String,Object>>();
		IDBObjectAlias dbdomain = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbdomain.getDomainRecords(conn, entityName, domainVector);
		} finally {
			conn.close();
		}
		return domainVector;
	}
	
	@Override
	public Vector<Map<String,Object>> getAllAliasDomainRecords() throws Exception{
		Vector<Map<String,Object>> domainVector = new Vector<Map<String,Object>>();
		IDBObjectAlias dbdomain = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbdomain.getDomainAliasRecords(conn, domainVector);
		} finally {
			conn.close();
		}
		return domainVector;
	}
	
	
	
	@Override
	public List<String> getDBDomainResourceNames() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		List<String> list = new ArrayList<String>();
		try {
			IDBDomainResource dbres = new DBDomainResource();
			dbres.getNameList(conn, list);
		} finally {
			conn.close();
		}
		return list;
	}
	
	@Override
	public List<String> getDBDomainResourceNames(String domainUID) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		List<String> list = new ArrayList<String>();
		try {
			IDBDomainResource dbres = new DBDomainResource();
			dbres.getNameList(conn, domainUID, list);
		} finally {
			conn.close();
		}
		return list;
	}	
	
	@Override
	public Map<String, String> getDBBusEntityVariable(String busEntityUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBBusEntityVariable dbVar = new DBBusEntityVariable();
			dbVar.getRecordsByUID(conn, busEntityUid, records);
		} finally {
			conn.close();
		}
		
		// The conversion runs after the connection is closed and works only on rows already copied
		// into records. LinkedHashMap keeps the order the rows were returned in. If a name
		// repeats, the later row's value replaces the earlier one.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			// COLUMN_NAMES index 1 gives the key and index 2 gives the value. Changing the column
			// order in that array changes what ends up in the map.
			String name = rec.get(IDBBusEntityVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBBusEntityVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}
	
	/**
	 * Variant for callers that already hold a connection. The connection is used but not closed
	 * here, so it stays open for the caller's further work.
	 */
	public Map<String, String> getDBBusEntityVariable(Connection conn, String busEntityUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBBusEntityVariable dbVar = new DBBusEntityVariable();
		dbVar.getRecordsByUID(conn, busEntityUid, records);
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			String name = rec.get(IDBBusEntityVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBBusEntityVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}	
	
	/**
	 * Makes the stored variables of one business entity match varMap. Names stored but missing
	 * from varMap are deleted. Names whose value differs are updated, and new names are inserted.
	 * Every statement runs on the single connection opened here.
	 */
	@Override
	public int upsertDBBusEntityVariable(String busEntityUid, Map<String, String> varMap) throws Exception {
		IDBBusEntityVariable dbBEVar = new DBBusEntityVariable();
		Connection conn = ConnectionUtil.getConnection();
		int i = 0;
		try {
			Vector<Map<String, Object>> dbRecords = new Vector<Map<String, Object>>();
			dbBEVar.getRecordsByUID(conn, busEntityUid, dbRecords);
			
			// Snapshot of the stored name/value pairs, taken before any write. The second loop
			// decides between update and insert from this snapshot, not from the live table.
			Map<String, String> dbVarMap = new HashMap<String, String>();
			for(Map<String, Object> dbRec : dbRecords) {
				String dbVarName = (String)dbRec.get("VariableName");
				String dbVarValue = (String)dbRec.get("VariableValue");
				dbVarMap.put(dbVarName, dbVarValue);
				
				// Deletions happen while the stored rows are read, so they all run before any
				// update or insert. An empty varMap therefore deletes every variable of the entity
				// and returns 0.
				if (!varMap.containsKey(dbVarName)) {
					dbBEVar.delete(conn, busEntityUid, dbVarName);
				}
			}
			
			for (Map.Entry<String, String> entry : varMap.entrySet()) {
			    String varName = entry.getKey();
			    String varValue = entry.getValue();
			    if (dbVarMap.containsKey(varName)) {
			    	// Unchanged values cause no write and are not counted. Resending the same map
			    	// is a no-op that returns 0.
			    	if (!dbVarMap.get(varName).equals(varValue)) {
			    		Map<String, Object> newRec = new HashMap<String, Object>();
			    		newRec.put("BusEntityUID", busEntityUid);
			    		newRec.put("VariableName", varName);
			    		newRec.put("VariableValue", varValue);
			    		dbBEVar.update(conn, newRec);
			    		i++;
			    	}
			    } else {
			    	Map<String, Object> newRec = new HashMap<String, Object>();
		    		newRec.put("BusEntityUID", busEntityUid);
		    		newRec.put("VariableName", varName);
		    		newRec.put("VariableValue", varValue);
		    		dbBEVar.insert(conn, newRec);
		    		i++;
			    }
			}
		} finally {
			conn.close();
		}
		// The count covers updates and inserts only, never deletions. For example, stored {a=1,
		// b=2} with varMap {a=1, c=3} deletes b, inserts c and returns 1.
		return i;
	}
	
	@Override
	public Map<String, String> getDBJobCategoryVariable(String categoryUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
			dbVar.getRecordsByUID(conn, categoryUid, records);
		} finally {
			conn.close();
		}
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			String name = rec.get(IDBJobCategoryVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBJobCategoryVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}	
	
	/**
	 * Uses the caller's connection and leaves it open. The result is built the same way as the
	 * single-argument overload, with row order kept and a repeated name keeping its last value.
	 */
	public Map<String, String> getDBJobCategoryVariable(Connection conn,String categoryUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobCategoryVariable dbVar = new DBJobCategoryVariable();
		dbVar.getRecordsByUID(conn, categoryUid, records);
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			String name = rec.get(IDBJobCategoryVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBJobCategoryVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}	
	
	/**
	 * Uses the caller's connection and leaves it open. Row order is kept in the returned map, and
	 * a repeated name keeps the value of its last row.
	 */
	public Map<String, String> getDBJobVariable(Connection conn,String jobUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

		IDBJobVariable dbVar = new DBJobVariable();
		dbVar.getRecordsByUID(conn, jobUid, records);
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			String name = rec.get(IDBJobVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBJobVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}	

	/**
	 * Same sync rules as upsertDBBusEntityVariable, keyed by CategoryUID: delete missing names
	 * first, then update changed values and insert new names. Only the updates and inserts are
	 * counted.
	 */
	@Override
	public int upsertDBJobCategoryVariable(String categoryUid, Map<String, String> varMap) throws Exception {
		IDBJobCategoryVariable dbJobCateVar = new DBJobCategoryVariable();
		Connection conn = ConnectionUtil.getConnection();
		int i = 0;
		try {
			Vector<Map<String, Object>> dbRecords = new Vector<Map<String, Object>>();
			dbJobCateVar.getRecordsByUID(conn, categoryUid, dbRecords);
			
			Map<String, String> dbVarMap = new HashMap<String, String>();
			for(Map<String, Object> dbRec : dbRecords) {
				String dbVarName = (String)dbRec.get("VariableName");
				String dbVarValue = (String)dbRec.get("VariableValue");
				dbVarMap.put(dbVarName, dbVarValue);
				
				// Deletions run during the read loop, before any update or insert. An empty varMap
				// removes every variable of the category.
				if (!varMap.containsKey(dbVarName)) {
					dbJobCateVar.delete(conn, categoryUid, dbVarName);
				}
			}
			
			for (Map.Entry<String, String> entry : varMap.entrySet()) {
			    String varName = entry.getKey();
			    String varValue = entry.getValue();
			    if (dbVarMap.containsKey(varName)) {
			    	// An equal value is skipped and not counted, so repeating a call with the same
			    	// map returns 0.
			    	if (!dbVarMap.get(varName).equals(varValue)) {
			    		Map<String, Object> newRec = new HashMap<String, Object>();
			    		newRec.put("CategoryUID", categoryUid);
			    		newRec.put("VariableName", varName);
			    		newRec.put("VariableValue", varValue);
			    		dbJobCateVar.update(conn, newRec);
			    		i++;
			    	}
			    } else {
			    	Map<String, Object> newRec = new HashMap<String, Object>();
		    		newRec.put("CategoryUID", categoryUid);
		    		newRec.put("VariableName", varName);
		    		newRec.put("VariableValue", varValue);
		    		dbJobCateVar.insert(conn, newRec);
		    		i++;
			    }
			}
		} finally {
			conn.close();
		}
		return i;
	}
	
	/**
	 * Removes every variable of the category in one call. This differs from the upsert, which
	 * deletes names one at a time.
	 */
	@Override
	public void deleteDBJobCategoryVariables(String categoryUid) throws Exception {
		IDBJobCategoryVariable dbJobCateVar = new DBJobCategoryVariable();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbJobCateVar.delete(conn, categoryUid);
		} finally {
			conn.close();
		}
	}

	@Override
	public Map<String, String> getDBDomainVariabelByJob(String jobUid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		try {
			IDBDomainVariable dbVar = new DBDomainVariable();
			dbVar.getRecordsByJobUid(conn, jobUid, records);
		} finally {
			conn.close();
		}
		
		// A plain HashMap is used here, so unlike the entity and category variants the returned
		// order is not the row order. A repeated name still keeps its last value.
		Map<String,String> map = new HashMap<String,String>();
		for (Map<String,Object> rec : records) {
			String name = rec.get(IDBDomainVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBDomainVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}
	
	@Override
	public Map<String, String> getDBDomainVariabelByUid(String domainUid) throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBDomainVariable dbVar = new DBDomainVariable();
			dbVar.getRecordsByUID(conn, domainUid, records);
		} finally {
			conn.close();
		}
		
		Map<String,String> map = new HashMap<String,String>();
		for (Map<String,Object> rec : records) {
			String name = rec.get(IDBDomainVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBDomainVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}	
	
	/**
	 * Uses the caller's connection and leaves it open. The returned HashMap does not keep row
	 * order.
	 */
	public Map<String, String> getDBDomainVariabelByUid(Connection conn, String domainUid) throws Exception {
		Vector<Map<String,Object>> records = new Vector<Map<String,Object>>();

		IDBDomainVariable dbVar = new DBDomainVariable();
		dbVar.getRecordsByUID(conn, domainUid, records);
		
		Map<String,String> map = new HashMap<String,String>();
		for (Map<String,Object> rec : records) {
			String name = rec.get(IDBDomainVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBDomainVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}
	
	/**
	 * The map is created here, so a non-null map is always returned. Its content is whatever
	 * getRecord puts into it.
	 */
	@Override
	public Map<String, Object> getDBFrequencyRecord(String freqUID) throws Exception {
		Map<String, Object> records = new HashMap<String, Object>();
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecord(conn, freqUID, records);
		} finally {
			conn.close();
		}
		return records;
	}	
	

	/**
	 * All methods below follow one pattern. The container is created first and filled by the DB
	 * class while the connection is open. The container is returned after the connection is closed
	 * in finally, so a failed read still releases the connection.
	 */
	@Override
	public Vector<Map<String, Object>> getDBFrequencyRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecords(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBFrequencyRecordsByCategory(String fcUID) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecordsByCategory(conn, records, fcUID);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBFrequencyRecordsWithoutCategory() throws Exception{
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecordsWithoutCategory(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	/**
	 * Returns the count reported by the DB class. It stays 0 if the call never assigns it.
	 */
	@Override
	public int deleteDBFrequency(String uid) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbfreq.delete(conn, uid);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public int insertDBFrequency( Map<String, Object> record) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbfreq.insert(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public boolean isDBFrequencyNameExisting(String name) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbfreq.isNameExisting(conn, name);
		conn.close();
		return ret;
	}
	
	@Override
	public boolean isDBFrequencyNameExisting(String wcUid, String name) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret  = false;
		try {
			ret = dbfreq.isNameExisting(conn, wcUid, name);
		} finally {
			conn.close();
		}
		return ret;
	}	
	

	@Override
	public int updateDBFrequency(Map<String, Object> record) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbfreq.update(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	@Override
	public boolean isDBFrequencyReferenceByJob(String fUid) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbfreq.isReferenceByJob(conn, fUid);
		conn.close();
		return ret;
	}
	
	@Override
	public boolean isDBFrequencyReferenceByJobFlow(String fUid) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = false;
		try {
			ret = dbfreq.isReferenceByJobFlow(conn, fUid);
		} finally {
			conn.close();
		}
		return ret;
	}	
	
	@Override
	public boolean isDBFrequencyReferenceByJobDAG(String fUid) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = false;
		try {
			ret = dbfreq.isReferenceByJobDAG(conn, fUid);
		} finally {
			conn.close();
		}
		return ret;
	}	
	
	@Override
	public Vector<Map<String, Object>> getDBFrequencyReferenceByWCalendar(String wUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecordsByWCalendar(conn, wUid, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	@Override
	public Vector<Map<String, Object>> getDBFrequencyListRecords(String freqUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getRecordsByUid(conn, freqUid, records);
		} finally {
			conn.close();
		}
		return records;
	}
	
	
	/**
	 * Same frequency UID lookup as getDBFrequencyListRecords, but delegated to the
	 * distinct-by-date query. The records vector is always non-null, even when no rows are added.
	 */
	@Override
	public Vector<Map<String, Object>> getDBFrequencyListDistinctByDate(String freqUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getDBFrequencyListDistinctByDate(conn, freqUid, records);
		} finally {
			conn.close();
		}
		return records;
	}	
	
	/**
	 * Distinct-by-time counterpart of the method above. It uses the same connection handling and
	 * always returns a non-null vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBFrequencyListDistinctByTime(String freqUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfreq.getDBFrequencyListDistinctByTime(conn, freqUid, records);
		} finally {
			conn.close();
		}
		return records;
	}	
	
	@Override
	public int deleteDBFrequencyList(String fUid) throws Exception{
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbfreq.delete(conn, fUid);
		} finally {
			conn.close();
		}
		return ret;
	}

	
	/**
	 * All rows in records are passed to a single insert call on one connection. The returned
	 * number is whatever that call reports.
	 */
	@Override
	public int insertDBFrequencyList(Vector<Map<String, Object>> records) throws Exception {
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		int ret = dbfreq.insert(conn, records);
		conn.close();
		return ret;
	}
	

}
