/*
 * Serves as a Spring data-access facade over many table helper classes. A typical method opens a
 * connection from ConnectionUtil, passes it with a fresh output collection to a helper's read or
 * write call, and closes the connection in a finally block. Some methods do more: the variable
 * upserts compare stored rows with a requested map, the job list builders merge real resources
 * with entity and global aliases filtered by add rights, and searchJob builds a large joined query
 * with optional LIKE filters. The overloads that take a Connection let getReferenceVariable stack
 * variables from five scopes on one connection. The only shared state is the add-right index and
 * two date formatters.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.DBUtility;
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
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBConnectionCategory;
import com.lanmeren.trinity.db.IDBConnectionRelation;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBExcludeFrequencyList;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFileSourceCategory;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBFrequencyCategory;
import com.lanmeren.trinity.db.IDBFrequencyRelation;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.db.IDBJobStepVersion;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.db.IDBPluginletVersion;
import com.lanmeren.trinity.db.impl.DBConnection;
import com.lanmeren.trinity.db.impl.DBConnectionCategory;
import com.lanmeren.trinity.db.impl.DBConnectionRelation;
import com.lanmeren.trinity.db.impl.DBExcludeFrequency;
import com.lanmeren.trinity.db.impl.DBExcludeFrequencyList;
import com.lanmeren.trinity.db.impl.DBFileSource;
import com.lanmeren.trinity.db.impl.DBFileSourceCategory;
import com.lanmeren.trinity.db.impl.DBFreqExclude;
import com.lanmeren.trinity.db.impl.DBFrequencyCategory;
import com.lanmeren.trinity.db.impl.DBFrequencyRelation;
import com.lanmeren.trinity.db.impl.DBJCSAgent;
import com.lanmeren.trinity.db.impl.DBJCSVirtualAgent;
import com.lanmeren.trinity.db.impl.DBJobExclude;
import com.lanmeren.trinity.db.impl.DBJobFlowExclude;
import com.lanmeren.trinity.db.impl.DBJobFlowVersion;
import com.lanmeren.trinity.db.impl.DBJobStepVersion;
import com.lanmeren.trinity.db.impl.DBJobVersion;
import com.lanmeren.trinity.db.impl.DBPluginletVersion;
import com.lanmeren.trinity.common.util.tool.SortAliasNameComparator;
import com.lanmeren.trinity.db.IDBFlowMapVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersion;
import com.lanmeren.trinity.db.IDBJobDAGVersionHistory;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;
import com.lanmeren.trinity.db.IDBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobStepDMVersion;
import com.lanmeren.trinity.db.IDBJobStreamVersion;
import com.lanmeren.trinity.db.IDBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.IDBJobVersionHistory;
import com.lanmeren.trinity.db.IDBPluginletVersionHistory;
import com.lanmeren.trinity.db.impl.DBFlowMapVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobDependencyRuleVersion;
import com.lanmeren.trinity.db.impl.DBJobFlowVersionHistory;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobStepDMVersion;
import com.lanmeren.trinity.db.impl.DBJobStreamVersion;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTableVersion;
import com.lanmeren.trinity.db.impl.DBJobVersionHistory;
import com.lanmeren.trinity.db.impl.DBPluginletVersionHistory;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import com.lanmeren.trinity.db.IDBAccessRight;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBCDSJobVersion;
import com.lanmeren.trinity.db.IDBFunctionSetting;
import com.lanmeren.trinity.db.IDBJob;
import com.lanmeren.trinity.db.IDBJobFlow;
import com.lanmeren.trinity.db.IDBNotification;
import com.lanmeren.trinity.db.IDBNotificationList;
import com.lanmeren.trinity.db.IDBRoleMember;
import com.lanmeren.trinity.db.impl.DBAccessRight;
import com.lanmeren.trinity.db.impl.DBBusEntityCategory;
import com.lanmeren.trinity.db.impl.DBCDSJobVersion;
import com.lanmeren.trinity.db.impl.DBFunctionSettingImpl;
import com.lanmeren.trinity.db.impl.DBJob;
import com.lanmeren.trinity.db.impl.DBJobFlow;
import com.lanmeren.trinity.db.impl.DBNotification;
import com.lanmeren.trinity.db.impl.DBNotificationList;
import com.lanmeren.trinity.db.impl.DBRoleMember;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import com.lanmeren.trinity.db.IDBJobCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.IDBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.db.IDBWorkingCalendarList;
import com.lanmeren.trinity.db.impl.DBJobCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobDAGCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBJobFlowCheckOutStatus;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBWorkingCalendar;
import com.lanmeren.trinity.db.impl.DBWorkingCalendarList;
import com.lanmeren.trinity.db.IDBJobAlertVersion;
import com.lanmeren.trinity.db.IDBJobDAG;
import com.lanmeren.trinity.db.IDBJobExecution;
import com.lanmeren.trinity.db.IDBNotificationList2018;
import com.lanmeren.trinity.db.IDBOPMode;
import com.lanmeren.trinity.db.IDBTrinityConfig;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.impl.DBJobAlertVersion;
import com.lanmeren.trinity.db.impl.DBJobDAG;
import com.lanmeren.trinity.db.impl.DBJobExecution;
import com.lanmeren.trinity.db.impl.DBNotificationList2018;
import com.lanmeren.trinity.db.impl.DBOPMode;
import com.lanmeren.trinity.db.impl.DBTrinityConfig;
import com.lanmeren.trinity.db.impl.DBUser;
import java.util.Calendar;
import java.util.Date;
import com.lanmeren.trinity.db.IDBDAGMapVersion;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.impl.DBDAGMapVersion;
import com.lanmeren.trinity.db.impl.DBJobDAGExclude;

import org.springframework.stereotype.Service;

/**
 * Spring registers this class as a service bean; with the default singleton scope, one instance
 * and its three fields serve every caller.
 */
@Service
public class HelpDAOImpl implements IHelpDAO{
	/**
	 * Position of the add-right flag in the eight-character string that loadAccessRight builds
	 * from Flag1..Flag8. Index 1 is the second character, so checkAddRight tests Flag2. Changing
	 * this value moves every add-right check to a different flag column.
	 */
	private int RIGHT_ADD = 1;
	
	
	/**
	 * Parses the full timestamp text stored in a user's PwdChangeTime column. passwordIsExpire
	 * uses it only to read that text and then drops the time part through sdfYMD.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	/**
	 * Day-precision formatter. Formatting a Date and parsing the result back truncates it to
	 * midnight. passwordIsExpire does this to both the change date and today, so the expiry test
	 * compares whole days.
	 */
	private SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
	

	/**
	 * Loads reference-code rows for one object group, the same helper call getReferenceList makes
	 * with "JobType" and "TxDateRule". The connection is closed in finally even when the helper
	 * throws, and the exception then reaches the caller.
	 */
	@Override
	public Vector<Map<String,Object>> getDBReferenceCodeRecords(String object) throws Exception {
		Vector<Map<String,Object>> refVector = new Vector<Map<String,Object>>();
		IDBReferenceCode dbref = new DBReferenceCode();
		Connection conn = ConnectionUtil.getConnection();
		try {
			// The helper fills refVector in place instead of returning rows. Most wrappers in this
			// class follow this output-parameter pattern, so an empty result is an empty vector,
			// never null.
			dbref.getRecords(conn, object, refVector);
		} finally {
			conn.close();
		}
		return refVector;
	}
	
	/**
	 * Returns the domain rows exactly as the helper yields them, with no alias merging or
	 * access-right filtering. getDomainList reads the same rows but adds alias names the user may
	 * add.
	 */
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
	
	/**
	 * Loads domain alias rows for one entity. getRealDomainAliasRecords splits whatever rows come
	 * back by parentuid and treats the "global" parent separately, so callers should expect that
	 * column in each row.
	 */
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
	
	/**
	 * Unlike getAliasDomainRecords, no entity UID is passed, so the scope of the rows depends
	 * entirely on the helper's getDomainAliasRecords query.
	 */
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
	
	
	
	/**
	 * Names come back in a plain ArrayList in the order the helper appends them. An empty list
	 * means no resources, not an error.
	 */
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
	
	/**
	 * Overload that narrows the names to one domain UID. Connection handling matches the
	 * no-argument form.
	 */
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
	
	/**
	 * Turns variable rows into a name-to-value map, using the second and third entries of
	 * COLUMN_NAMES as keys. The connection is closed before the conversion because only the
	 * in-memory rows are needed. LinkedHashMap keeps row order, and a repeated name keeps the
	 * value of its last row.
	 */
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
		
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map<String, Object> rec : records) {
			// toString throws NullPointerException when a row has no such column or holds null
			// there, so one such row aborts the whole call after the connection has already
			// closed.
			String name = rec.get(IDBBusEntityVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBBusEntityVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}
	
	/**
	 * Overload for callers that already hold a connection, such as getReferenceVariable. It
	 * neither opens nor closes conn, so the caller owns the connection's lifetime.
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
	 * Synchronises the stored variables of one business entity with varMap on one connection.
	 * Names missing from varMap are deleted, names with a changed value are updated, and new names
	 * are inserted. The result counts updates plus inserts, never deletes. Example: stored
	 * {A=1,B=2}, requested {A=1,B=3,C=4} deletes nothing, updates B, inserts C and returns 2. Each
	 * change is a separate helper call; this method starts no transaction of its own.
	 */
	@Override
	public int upsertDBBusEntityVariable(String busEntityUid, Map<String, String> varMap) throws Exception {
		IDBBusEntityVariable dbBEVar = new DBBusEntityVariable();
		Connection conn = ConnectionUtil.getConnection();
		int i = 0;
		try {
			Vector<Map<String, Object>> dbRecords = new Vector<Map<String, Object>>();
			dbBEVar.getRecordsByUID(conn, busEntityUid, dbRecords);
			
			Map<String, String> dbVarMap = new HashMap<String, String>();
			for(Map<String, Object> dbRec : dbRecords) {
				// Columns are read here by literal name, while the getters above use COLUMN_NAMES
				// indices. Renaming a column means changing both places for the comparison to keep
				// working.
				String dbVarName = (String)dbRec.get("VariableName");
				String dbVarValue = (String)dbRec.get("VariableValue");
				dbVarMap.put(dbVarName, dbVarValue);
				
				// Deletion happens during the scan of stored rows. An empty varMap therefore
				// removes every variable of the entity, and the method returns 0 because the
				// second loop has nothing to count.
				if (!varMap.containsKey(dbVarName)) {
					dbBEVar.delete(conn, busEntityUid, dbVarName);
				}
			}
			
			for (Map.Entry<String, String> entry : varMap.entrySet()) {
			    String varName = entry.getKey();
			    String varValue = entry.getValue();
			    // dbVarMap also holds the names just deleted, but those names are absent from
			    // varMap, so they never reach this branch.
			    if (dbVarMap.containsKey(varName)) {
			    	// Equal values are skipped without a write. The stored value is the receiver
			    	// of equals, so a stored null value would throw here, while a null requested
			    	// value counts as a change.
			    	if (!dbVarMap.get(varName).equals(varValue)) {
			    		Map<String, Object> newRec = new HashMap<String, Object>();
			    		newRec.put("BusEntityUID", busEntityUid);
			    		newRec.put("VariableName", varName);
			    		newRec.put("VariableValue", varValue);
			    		dbBEVar.update(conn, newRec);
			    		i++;
			    	}
			    } else {
			    	// Insert branch for names not stored yet. The record is keyed by BusEntityUID,
			    	// VariableName and VariableValue for the helper's insert, the same keys the
			    	// update branch uses.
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
		return i;
	}
	
	/**
	 * Same row-to-map conversion as getDBBusEntityVariable, applied to category variables and
	 * indexed through the category helper's COLUMN_NAMES. The returned map keeps row order.
	 */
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
	 * Connection-taking overload used by getReferenceVariable for the category layer. The caller
	 * opens and closes conn.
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
	 * Job variables have only this connection-taking form here. getReferenceVariable applies it
	 * last, so job-level values override all broader scopes.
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
	 * Same delete, update and insert comparison as upsertDBBusEntityVariable, keyed by
	 * CategoryUID. Example: stored {X=a,Y=b} against requested {Y=c} deletes X, updates Y and
	 * returns 1, because the delete is not counted.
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
				
				if (!varMap.containsKey(dbVarName)) {
					dbJobCateVar.delete(conn, categoryUid, dbVarName);
				}
			}
			
			for (Map.Entry<String, String> entry : varMap.entrySet()) {
			    String varName = entry.getKey();
			    String varValue = entry.getValue();
			    if (dbVarMap.containsKey(varName)) {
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
	 * Removes all variables of a category through the helper's two-argument delete, unlike the
	 * per-name delete the upsert uses. Nothing is returned, so the caller cannot tell how many
	 * rows were removed.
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

	/**
	 * Looks up domain variables through a job UID and leaves it to the helper to find the job's
	 * domain. A HashMap is used, so unlike the entity and category getters the returned iteration
	 * order is not the row order.
	 */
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
		
		Map<String,String> map = new HashMap<String,String>();
		for (Map<String,Object> rec : records) {
			String name = rec.get(IDBDomainVariable.COLUMN_NAMES[1]).toString();
			String value = rec.get(IDBDomainVariable.COLUMN_NAMES[2]).toString();
			map.put(name, value);
		}
		
		return map;
	}
	
	/**
	 * Opens its own connection; the overload below reuses a caller's connection for the same
	 * lookup and conversion.
	 */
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
	 * getReferenceVariable calls this twice on one connection, first with "global" and then with
	 * the job's domain UID, so global values are overridden by domain values of the same name.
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
	 * Fills a single record map for one frequency UID. The method returns the map it created,
	 * never null, whether or not the helper finds a row.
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
	 * All frequencies, unfiltered. getFrequencyList reads the same set when alias-only mode is
	 * off.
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
	
	/**
	 * Frequencies of one category. hasFrequencyOnCategory makes the same helper call and only
	 * checks whether anything came back.
	 */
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
	
	/**
	 * Frequencies the helper treats as having no category. The category UID is not needed, so none
	 * is passed.
	 */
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
	 * Deletes one frequency row and returns the helper's count. The list, relation and exclusion
	 * rows have their own delete methods (deleteDBFrequencyList, deleteDBFrequencyRelation,
	 * deleteDBFreqExcludeByFreq), and this method calls none of them.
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

	/**
	 * Returns the helper's insert result. The initial 0 is always overwritten when the helper
	 * returns; on an exception nothing is returned and the exception propagates after the
	 * connection closes.
	 */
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

	/**
	 * Name check against existing frequencies. The overload below also passes a UID to the helper.
	 */
	@Override
	public boolean isDBFrequencyNameExisting(String name) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbfreq.isNameExisting(conn, name);
		conn.close();
		return ret;
	}
	
	/**
	 * Passes the UID together with the name so the helper can narrow the check. The result is
	 * whatever the helper reports; false is only the starting value.
	 */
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
	

	/**
	 * Updates a frequency from a record map and returns the helper's count. The record's keys must
	 * be those the helper reads; this method passes the map on unchanged.
	 */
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

	/**
	 * One of three reference checks on a frequency: by job here, by job flow and by DAG below.
	 * Each asks the helper about a different kind of owner, so a full usage check needs all three
	 * calls.
	 */
	@Override
	public boolean isDBFrequencyReferenceByJob(String fUid) throws Exception {
		IDBFrequency dbfreq = new DBFrequency();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = dbfreq.isReferenceByJob(conn, fUid);
		conn.close();
		return ret;
	}
	
	/**
	 * Job-flow variant of the frequency reference check, with finally-based connection closing.
	 */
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
	
	/**
	 * DAG variant of the frequency reference check.
	 */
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
	
	/**
	 * Returns the frequency rows the helper links to a working calendar UID, as full rows rather
	 * than a yes/no answer.
	 */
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
	
	/**
	 * Loads the schedule entries of one frequency. The two variants below pass the same UID to
	 * differently named helper queries.
	 */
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
	 * Reads the date-distinct form of a frequency's list; only the helper method differs from
	 * getDBFrequencyListRecords.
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
	 * Reads the time-distinct form of a frequency's list.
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
	
	/**
	 * Removes list entries for a frequency UID. With insertDBFrequencyList a caller can replace a
	 * list by deleting and then inserting, but each step uses its own connection, so the two do
	 * not share a transaction here.
	 */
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
	 * Inserts a batch of list rows in one helper call on one connection and returns the helper's
	 * count.
	 */
	@Override
	public int insertDBFrequencyList(Vector<Map<String, Object>> records) throws Exception {
		IDBFrequencyList dbfreq = new DBFrequencyList();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbfreq.insert(conn, records);
		} finally {
			conn.close();
		}
		return ret;
	}

    /**
     * All frequency categories, loaded into a fresh vector.
     */
    @Override
    public Vector<Map<String, Object>> getDBFrequencyCategoryRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfc.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * The helper takes the record before the UID here, the reverse of the argument order in
     * getDBFrequencyRecord. The connection is closed after the call without a finally block.
     */
    @Override
    public Map<String, Object> getDBFrequencyCategoryRecord(String fcUid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();

        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        dbfc.getRecord(conn, record, fcUid);
        conn.close();

        return record;
    }

    /**
     * Name check for frequency categories. The overload below adds a category UID.
     */
    @Override
    public boolean isDBFrequencyCategoryNameExisting(String name) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        boolean b = false;
        try {
            b = dbfc.isNameExisting(conn, name);
        } finally {
            conn.close();
        }

        return b;
    }

    /**
     * Passes the category UID with the name so the helper can narrow the check.
     */
    @Override
    public boolean isDBFrequencyCategoryNameExisting(String fcUid, String name) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        boolean b = dbfc.isNameExisting(conn, fcUid, name);
        conn.close();

        return b;
    }

    /**
     * Deletes the category row only. hasFrequencyOnCategory is the separate check for member
     * frequencies, and this method does not call it.
     */
    @Override
    public int deleteDBFrequencyCategory(String fcUid) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.delete(conn, fcUid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Fetches full rows only to test emptiness: any row for the category gives true, none gives
     * false. Example: two frequencies in the category give size 2 and true.
     */
    @Override
    public boolean hasFrequencyOnCategory(String fcUid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFrequency dbf = new DBFrequency();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbf.getRecordsByCategory(conn, records, fcUid);
        } finally {
            conn.close();
        }

        return records.size() == 0 ? false : true;
    }

    /**
     * Inserts a frequency category from a record map and returns the helper's count.
     */
    @Override
    public int insertDBFrequencyCategory(Map<String, Object> record) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.insert(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Updates a frequency category from a record map and returns the helper's count.
     */
    @Override
    public int updateDBFrequencyCategory(Map<String, Object> record) throws Exception {
        IDBFrequencyCategory dbfc = new DBFrequencyCategory();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfc.update(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Writes one relation row for a frequency. deleteDBFrequencyRelation removes such rows by
     * frequency UID, and getDBFrequencyRelationByFqUid reads them back into one map.
     */
    @Override
    public int insertDBFrequencyRelation(Map<String, Object> record) throws Exception {
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfr.insert(conn, record);
        } finally {
            conn.close();
        }

        return ret;
    }

    @Override
    public int deleteDBFrequencyRelation(String fUid) throws Exception {
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbfr.delete(conn, fUid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Returns a new map filled by the helper for one frequency UID. The map is returned even if
     * the helper adds nothing, so callers test for emptiness, not null.
     */
    @Override
    public Map<String, Object> getDBFrequencyRelationByFqUid(String fqUid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFrequencyRelation dbfr = new DBFrequencyRelation();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfr.getRecordsByFqUid(conn, fqUid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * All exclusion frequencies. getDBExcludeFrequencyListRecords returns the entries of one of
     * them by its UID.
     */
    @Override
    public Vector<Map<String, Object>> getDBExcludeFrequencyRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBExcludeFrequency dbef = new DBExcludeFrequency();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbef.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Entries of one exclusion frequency, selected by the helper's getRecordsByExcludeFreq.
     */
    @Override
    public Vector<Map<String, Object>> getDBExcludeFrequencyListRecords(String efqUid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBExcludeFrequencyList dbef = new DBExcludeFrequencyList();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbef.getRecordsByExcludeFreq(conn, efqUid, records);
        } finally {
            conn.close();
        }

        return records;

    }

    /**
     * These exclusion readers each return a whole table: job exclusions here, then job flow and
     * frequency exclusions, and DAG exclusions in getDBJobDAGExcludeRecords near the end.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobExclude jobExclude = new DBJobExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            jobExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Whole job flow exclusion table.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobFlowExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobFlowExclude jobFlowExclude = new DBJobFlowExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            jobFlowExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Whole frequency exclusion table. deleteDBFreqExcludeByFreq removes rows of one frequency.
     */
    @Override
    public Vector<Map<String, Object>> getDBFreqExcludeRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBFreqExclude freqExclude = new DBFreqExclude();
        Connection conn = ConnectionUtil.getConnection();
        try {
            freqExclude.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Real agents only. getAgentList loads these and then virtual agents, giving virtual agents
     * the "(Virtual)" suffix.
     */
    @Override
    public Vector<Map<String, Object>> getDBJCSAgentRecords() throws Exception {
        Vector<Map<String, Object>> agentVector = new Vector<Map<String, Object>>();
        IDBJCSAgent dbagent = new DBJCSAgent();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbagent.getRecords(conn, agentVector);
        } finally {
            conn.close();
        }

        return agentVector;
    }

    /**
     * Virtual agents, returned as the helper yields them, without the suffix getAgentList adds.
     */
    @Override
    public Vector<Map<String, Object>> getDBJCSVirtualAgentRecords() throws Exception {
        Vector<Map<String, Object>> vagentVector = new Vector<Map<String, Object>>();
        IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbvirtualagent.getRecords(conn, vagentVector);
        } finally {
            conn.close();
        }

        return vagentVector;
    }

    /**
     * Returns the helper's count of virtual agents for a job UID. A 0 result comes from the
     * helper; an exception propagates instead of returning 0.
     */
    @Override
    public int getVirtualCountByJobUid(String jobuid) throws Exception {
        IDBJCSVirtualAgent dbvirtualagent = new DBJCSVirtualAgent();
        Connection conn = ConnectionUtil.getConnection();
        int counts = 0;
        try {
            counts = dbvirtualagent.getVirtualCountByJobUid(conn, jobuid);
        } finally {
            conn.close();
        }

        return counts;
    }

    /**
     * All file sources; getFileSourceList reads the same rows when alias-only mode is off.
     */
    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecords() throws Exception {
        Vector<Map<String, Object>> fsVector = new Vector<Map<String, Object>>();
        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbfilesource.getRecords(conn, fsVector);
        } finally {
            conn.close();
        }

        return fsVector;
    }

    /**
     * One file source by UID into a fresh map that is returned even when the helper adds nothing.
     */
    @Override
    public Map<String, Object> getDBFileSourceRecord(String uid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbfilesource.getRecord(conn, uid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * File sources of one category; the helper takes the vector before the UID.
     */
    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecordsByCategory(String uid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfilesource.getRecordsByCategory(conn, records, uid);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * File sources the helper treats as uncategorised.
     */
    @Override
    public Vector<Map<String, Object>> getDBFileSourceRecordsWithoutCategory() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSource dbfilesource = new DBFileSource();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfilesource.getRecordsWithoutCategory(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Connections of every type. The typed overload below takes one-letter codes, such as "D", "F"
     * and "J" that getAllConnection passes.
     */
    @Override
    public Vector<Map<String, Object>> getDBConnectionRecords() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbconnection.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * Connections of one type code. getConnectionList uses the same helper call to build name and
     * UID maps.
     */
    @Override
    public Vector<Map<String, Object>> getDBConnectionRecords(String type) throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbconnection.getRecords(conn, type, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * The empty starting value is replaced by the helper's result, so a null from the helper is
     * returned as null, not as "".
     */
    @Override
    public String getDBConnectionType(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getType(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Same pattern for the connection's name; the helper's result, null included, replaces the
     * empty default.
     */
    @Override
    public String getDBConnectionName(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getName(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Same pattern for the connection's stored XML data.
     */
    @Override
    public String getDBConnectionXmlData(String uid) throws Exception {
        IDBConnection dbconnection = new DBConnection();
        Connection conn = ConnectionUtil.getConnection();
        String ret = "";
        try {
            ret = dbconnection.getXmldata(conn, uid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * All connection categories, loaded into a fresh vector.
     */
    @Override
    public Vector<Map<String, Object>> getDBConnectionCategoy() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnectionCategory dbConnectionCategory = new DBConnectionCategory();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbConnectionCategory.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * All connection relation rows, loaded into a fresh vector.
     */
    @Override
    public Vector<Map<String, Object>> getDBConnectionRelation() throws Exception {
        Vector<Map<String, Object>> conVector = new Vector<Map<String, Object>>();
        IDBConnectionRelation dbConnectionRelation = new DBConnectionRelation();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbConnectionRelation.getRecords(conn, conVector);
        } finally {
            conn.close();
        }

        return conVector;

    }

    /**
     * All file source categories, loaded into a fresh vector.
     */
    @Override
    public Vector<Map<String, Object>> getDBFileSourceCategoryRecords() throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();

        IDBFileSourceCategory dbfc = new DBFileSourceCategory();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbfc.getRecords(conn, records);
        } finally {
            conn.close();
        }

        return records;
    }

    /**
     * Reads one job version, chosen by job UID and version id string, into a map.
     * getDBJobVersionRecordForVC_Diff near the end passes the same arguments to a different helper
     * method.
     */
    @Override
    public Map<String, Object> getDBJobVersionRecordForVC(String jobuid, String versionid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();

        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordForVC(conn, jobuid, versionid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * Collects the strings the helper returns for deleted jobs. No UID is passed, so the helper
     * decides which rows count.
     */
    @Override
    public ArrayList<String> getDBJobVersionRecordsByDeleteJobUID() throws Exception {
        ArrayList<String> record = new ArrayList<String>();

        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordsByDeleteJobUID(conn, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * All versions of one job in the order the helper's getRecordsByOrder produces.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobVersionRecordsByOrder(String jobuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobver.getRecordsByOrder(conn, jobuid, records);
        } finally {
            conn.close();
        }
        return records;
    }

    /**
     * Returns the helper's highest version number for a job as an int, the same type as the
     * version parameter of insertDBJobVersion and the batch step and stream inserts.
     */
    @Override
    public int getDBJobVersionRecordsByFindMaxVersionID(String jobuid) throws Exception {
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobver.getRecordsByFindMaxVersionID(conn, jobuid);
        } finally {
            conn.close();
        }
        return ret;
    }

    /**
     * Writes the job version row only. Step, step DM, stream, dependency rule and meta-table
     * version rows are written by separate insert methods, each on its own connection, so no
     * transaction spans them here.
     */
    @Override
    public int insertDBJobVersion(Map<String, Object> record, int jid, String jobversionuid) throws Exception {
        IDBJobVersion dbjobver = new DBJobVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobver.insert(conn, record, jid, jobversionuid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Reads one job flow version by UID and version id string into a new map.
     */
    @Override
    public Map<String, Object> getDBJobFlowVersionRecordForVC(String jobuid, String versionid) throws Exception {
        Map<String, Object> record = new HashMap<String, Object>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordForVC(conn, jobuid, versionid, record);
        } finally {
            conn.close();
        }
        return record;
    }

    /**
     * Reads one pluginlet version by UID and version id string into a new map.
     */
    @Override
    public Map<String, Object> getDBPluginletVersionRecordForVC(String uid, String versionid) throws Exception {

        Map<String, Object> record = new HashMap<String, Object>();
        IDBPluginletVersion dbpluginletver = new DBPluginletVersion();
        Connection conn = ConnectionUtil.getConnection();

        try {
            dbpluginletver.getRecordForVC(conn, uid, versionid, record);
        } finally {
            conn.close();
        }

        return record;
    }

    /**
     * Strings the flow version helper returns for deleted flows.
     */
    @Override
    public ArrayList<String> getDBJobFlowVersionRecordsByDeleteJobUID() throws Exception {
        ArrayList<String> record = new ArrayList<String>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordsByDeleteJobUID(conn, record);
        } finally {
            conn.close();
        }
        return record;
    }

    /**
     * All versions of one flow in the helper's order.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobFlowVersionRecordsByOrder(String flowuid) throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjobflowver.getRecordsByOrder(conn, flowuid, records);
        } finally {
            conn.close();
        }
        return records;
    }

    /**
     * Highest flow version number, as an int, from the helper.
     */
    @Override
    public int getDBJobFlowVersionRecordsByFindMaxVersionID(String jobuid) throws Exception {
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobflowver.getRecordsByFindMaxVersionID(conn, jobuid);
        } finally {
            conn.close();
        }
        return ret;
    }

    /**
     * Writes a flow version row with an int version id and a flow version UID. The flow map
     * version is written separately by insertDBFlowMapVersion.
     */
    @Override
    public int insertDBJobFlowVersion(Map<String, Object> record, int versionid, String jobflowversionuid)
            throws Exception {
        IDBJobFlowVersion dbjobflowver = new DBJobFlowVersion();
        Connection conn = ConnectionUtil.getConnection();
        int ret = 0;
        try {
            ret = dbjobflowver.insert(conn, record, versionid, jobflowversionuid);
        } finally {
            conn.close();
        }

        return ret;
    }

    /**
     * Argument order differs between wrapper and helper: the records vector goes fourth and
     * jobversionuid last.
     */
    @Override
    public Vector<Map<String, Object>> getDBJobStepVersionRecords(String jobuid, String versionid, String jobversionuid)
            throws Exception {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        IDBJobStepVersion dbjsv = new DBJobStepVersion();
        Connection conn = ConnectionUtil.getConnection();
        try {
            dbjsv.getRecords(conn, jobuid, versionid, records, jobversionuid);
        } finally {
            conn.close();
        }
        return records;
    }

	/**
	 * Batch insert of step versions for one job version. versionid is an int here, while the
	 * readers take version ids as strings.
	 */
	@Override
	public void insertDBJobStepVersionMany(Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid)
			throws Exception {
		IDBJobStepVersion dbjsv = new DBJobStepVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbjsv.insertMany(conn, records, versionid, jobuid, jobversionuid);
		} finally {
			conn.close();
		}
	}

	/**
	 * Takes step rows (recordsStepID) instead of a job UID, so a caller needs the step rows before
	 * calling it. The helper gets the output vector before those rows.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobStepDMVersionRecords(Vector<Map<String, Object>> recordsStepID,
			String versionid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJobStepDMVersion dbfrom = new DBJobStepDMVersion();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbfrom.getRecords(conn, records, recordsStepID, versionid);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Unlike the other batch version inserts, this one takes no jobversionuid, only the version id
	 * and job UID.
	 */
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

	/**
	 * Stream version rows of one job version, with the same argument order as the step reader.
	 */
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

	/**
	 * Batch insert of stream versions for one job version.
	 */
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

	/**
	 * Dependency rule version rows of one job version.
	 */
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

	/**
	 * Batch insert of dependency rule versions for one job version.
	 */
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

	/**
	 * Target meta-table version rows of one job version.
	 */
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

	/**
	 * Batch insert of target meta-table versions for one job version.
	 */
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

	/**
	 * Source meta-table version rows of one job version; the connection is closed after the helper
	 * returns, without a finally block.
	 */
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

	/**
	 * Batch insert of source meta-table versions for one job version.
	 */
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

	/**
	 * The flow map version is chosen by version id and jobflowversionuid together;
	 * insertDBFlowMapVersion writes the same pair.
	 */
	@Override
	public Map<String, Object> getDBFlowMapVersionRecordForVC(String jobuid, String versionid, String jobflowversionuid)
			throws Exception {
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

	/**
	 * Writes a flow map version with an int version id and the flow version UID.
	 */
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

	/**
	 * Job version history rows of one job through the helper's getRecordsEx.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobVersionHistoryRecordsEx(String jobuid) throws Exception {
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

	/**
	 * Inserts one job version history row from a record map; nothing is returned.
	 */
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

	/**
	 * Flow version history rows through the flow history helper.
	 */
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

	/**
	 * DAG version history rows through the DAG history helper.
	 */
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

	/**
	 * Pluginlet version history rows by pluginlet UID.
	 */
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

	/**
	 * Inserts one flow version history row.
	 */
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

	/**
	 * Writes a DAG version row and returns the helper's count.
	 */
	@Override
	public int insertDBJobDAGVersion(Map<String, Object> record, int versionid, String jobdagversionuid) throws Exception {
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbjobdagver.insert(conn, record, versionid, jobdagversionuid);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Inserts one DAG version history row.
	 */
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

	/**
	 * Inserts one pluginlet version history row.
	 */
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

	/**
	 * Reports whether any plugin row's name matches a fixed prefix. The query selects the constant
	 * 1 per match, so the first row either exists and holds 1, giving true, or does not exist,
	 * giving false.
	 */
	@Override
	public boolean checkSAPPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		// The pattern ends in %, so any name starting with the prefix counts. Case matching
		// follows the database's LIKE rules.
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'SAP%'";

		try {
			s = conn.createStatement();
			r = s.executeQuery(sqltext);
			// Returning inside try still runs finally, which closes the statement and result set
			// through DBUtility and then the connection.
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			DBUtility.close(s, r);
			conn.close();
		}
	}

	/**
	 * Same existence check as checkSAPPlugin with a different name prefix.
	 */
	@Override
	public boolean checkNotesPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'Notes%'";

		try {
			s = conn.createStatement();
			r = s.executeQuery(sqltext);
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			DBUtility.close(s, r);
			conn.close();
		}
	}

	/**
	 * Same existence check with a third name prefix.
	 */
	@Override
	public boolean checkTDCopyPlugin() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Statement s = null;
		ResultSet r = null;
		String sqltext = "SELECT 1 FROM Plugin WHERE PluginName Like 'Teradata%'";

		try {
			s = conn.createStatement();
			r = s.executeQuery(sqltext);
			if (r.next() == false)
				return false;
			int result = r.getInt(1);
			if (result != 1)
				return false;
			return true;
		} finally {
			DBUtility.close(s, r);
			conn.close();
		}
	}

	/**
	 * Frequency alias rows for one entity. getFrequencyList filters these by add right.
	 */
	@Override
	public Vector<Map<String, Object>> getAliasFrequencyRecords(String entityName) throws Exception {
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

	/**
	 * Agent alias rows for one entity. getAgentList maps the allowed ones to their target UID.
	 */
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

	/**
	 * File source alias rows for one entity, also used by getRealFileSourceAliasRecords.
	 */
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

	/**
	 * Connection alias rows for one entity. getAllConnection calls this before opening its own
	 * connection.
	 */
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

	/**
	 * Turns every connection alias row into aliasname to objectuid. parentuid is ignored, so
	 * aliases of the same name under different parents collapse to one entry, and the last row
	 * read wins. getEntityAliasConncetionRecords keeps the parent scope instead.
	 */
	@Override
	public Map<String, String> getAllConncetionRecords() throws Exception {
		Vector<Map<String, Object>> connVector = new Vector<Map<String, Object>>();
		Map<String, String> map = new HashMap<String, String>();
		IDBObjectAlias dbConn = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbConn.getAllConnectionRecords(conn, connVector);

			for (Map<String, Object> rec : connVector) {
				map.put((String) rec.get("aliasname"), (String) rec.get("objectuid"));
			}
		} finally {
			conn.close();
		}
		return map;
	}

	/**
	 * Resolves connection aliases for one entity. Names defined under entityuid win, and names
	 * defined only under "global" fill the gaps. Example: the entity has $DB=c1, and global has
	 * $DB=c9 and $FTP=c2, which gives {$DB=c1, $FTP=c2}. Rows under other entities are left out.
	 */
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
				// A null parentuid throws here. The entity test compares untrimmed text, while the
				// "global" test trims first, so padding affects only the entity match.
				String parentuid = (String) rec.get("parentuid");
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
		// Access rights and role membership are loaded once and handed to every list builder, so
		// all aliases are checked against the same snapshot.
		Map<String, Object> accressRightMap = loadAccessRight(useruid);
		Map<String, String> accessRight = (Map<String, String>) accressRightMap.get("accessRight");
		Vector<String> belongRole = (Vector<String>) accressRightMap.get("belongRole");
		// result map
		Map<String, Object> ret = new HashMap<String, Object>();
		// Each pair is a two-way lookup: map1 from display name to stored value, map2 from stored
		// value back to name. For domain, frequency and file source aliases, both sides hold the
		// alias name itself.
		Map<String, String> jobTypeMap1 = new HashMap<String, String>();
		Map<String, String> jobTypeMap2 = new HashMap<String, String>();
		// Only the TxDateRule maps are LinkedHashMaps, and they are not re-sorted later, so they
		// keep the helper's row order.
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
			// All six builders share this one connection, which is closed in finally after the
			// maps are built.
			getReferenceList(conn, "JobType", jobTypeMap1, jobTypeMap2);

			getReferenceList(conn, "TxDateRule", txDateRuleMap1, txDateRuleMap2);

			getDomainList(conn, domainMap1, domainMap2, entityUid, useruid, userType, accessRight, belongRole);

			getFrequencyList(conn, frequencyMap1, frequencyMap2, entityUid, useruid, userType, accessRight, belongRole);

			getFileSourceList(conn, fsMap1, fsMap2, entityUid, useruid, userType, accessRight, belongRole);

			getAgentList(conn, agentMap1, agentMap2, entityUid, useruid, userType, accessRight, belongRole);

			// Only the name-keyed map1 of each pair, except TxDateRule, is re-sorted by
			// SortAliasNameComparator. Each result is reassigned because sortMap returns a new
			// map. The map2 sides stay unordered HashMaps.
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
		// Copies into a LinkedHashMap in comparator order, so iteration follows that order. The
		// source map is not changed, which is why callers reassign the result.
		Map<String,String> ret = new LinkedHashMap<String,String>();
		List<String> list = new ArrayList<String>();
		list.addAll(srcMap.keySet());
		Collections.sort(list, new SortAliasNameComparator()); // Sort it with comparator
		for(String key:list){
			ret.put(key, srcMap.get(key));
		}
		return ret;
	}

	/**
	 * Fills refMap1 as value to code and refMap2 as code to value for one reference object. If two
	 * codes share a value, refMap1 keeps the later code while refMap2 keeps both.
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
	
	/**
	 * Builds the domain choices for an entity. Unless function settings enable alias-only mode,
	 * real domains are added by name in map1 and by trimmed UID in map2. Then alias names the user
	 * may add are put in both maps, mapping to themselves. An alias named like a real domain
	 * overwrites that domain's map1 entry.
	 */
	private void getDomainList(Connection conn, Map<String,String>domainMap1,Map<String,String>domainMap2,String entityUid, 
								String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		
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
			
			// The object key is the trimmed parentuid joined to the alias name, matching
			// loadAccessRight's keys of people UID plus object UID. Example: parent E1 and alias
			// $D give object E1$D, so a user U1 is looked up as U1E1$D.
			if (checkAddRight(parentuid + domainname, userUid, userType, accessRight, belongRole)) { // check object right
				// map records only alias names already added, so the first permitted row for a
				// name wins even when a later row has a different parent.
				if (!map.containsKey(domainname)) { //filter same domain name
					domainMap1.put(domainname, domainname);
					domainMap2.put(domainname, domainname);
					map.put(domainname, domainname);
				}
			}
		}
	}
	
	/**
	 * Same two-stage build as getDomainList for frequencies: real rows unless alias-only mode is
	 * on, then permitted aliases that map to themselves, keeping the first row per name.
	 */
	private void getFrequencyList(Connection conn, Map<String,String>frequencyMap1,Map<String,String>frequencyMap2, String entityUid,
									String userUid, String userType, Map<String, String> accessRight, Vector<String> belongRole) throws Exception {		
		IDBFunctionSetting dbFunctionSetting = new DBFunctionSettingImpl(); 
		if (!dbFunctionSetting.isAliasOnly(conn)) {		// if not enable use alias only
			Vector <Map<String, Object>>freqVector = new Vector<Map<String, Object>>(); 	
			IDBFrequency dbfreq = new DBFrequency();
			dbfreq.getRecords(conn, freqVector);
			for (Map<String, Object> freqMap : freqVector) {
				String frequid = (String)freqMap.get("FrequencyUID");
				String freqname = (String)freqMap.get("FrequencyName");
				// The UID is trimmed but the name is not, so a padded frequency name becomes a
				// separate map1 key.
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
			if (checkAddRight(parentuid + freqname, userUid, userType, accessRight, belongRole)) { // check object right
				if (!map.containsKey(freqname)) { //filter same frequency name
					frequencyMap1.put(freqname, freqname);
					frequencyMap2.put(freqname, freqname);
					map.put(freqname, freqname);
				}
			}
		}
	}
	
	/**
	 * Same two-stage build for file sources. Real rows are keyed by untrimmed name and trimmed
	 * UID, and aliases map to themselves.
	 */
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
			if (checkAddRight(parentuid + fsname, userUid, userType, accessRight, belongRole)) { // check object right
				if (!map.containsKey(fsname)) { //filter same file source name
					fsMap1.put(fsname, fsname);
					fsMap2.put(fsname, fsname);
					map.put(fsname, fsname);
				}
			}
		}
	}
	
	/**
	 * Agents differ from the other builders. Virtual agents are added after real ones with a
	 * display suffix. Permitted aliases map to their target objectuid in agentMap1 and get no
	 * agentMap2 entry.
	 */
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
				// Example: virtual agent VA1 appears as key "VA1(Virtual)" in agentMap1 and as a
				// value in agentMap2, so a real agent also named VA1 keeps its own entry.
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
					// Alias entries resolve to targetUid here, while domain, frequency and file
					// source aliases map to their own name. With no agentMap2 entry, a reverse
					// lookup of the alias finds nothing.
					agentMap1.put(agentname, targetUid);
					map.put(agentname, agentname);
				}
			}
		}
	}


		
	/**
	 * Builds connection choices for the type codes D, F and J. Real connections fill a name-to-UID
	 * map1 and a UID-to-name map2 per type. Each entity alias whose target UID is a known
	 * connection of a type then adds alias to alias in map1 and alias to target UID in the
	 * returned map2. Each code maps to a pair keyed "map1" and "map2".
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getAllConnection(String entityUid) throws Exception {
		Map<String, Map<String, Map<String, String>>> ret = new HashMap<String, Map<String, Map<String, String>>>();
		// Alias rows come from the public wrapper before the main connection opens, so this method
		// uses two connections in sequence.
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
			getConnectionList(conn, connDbMap1, connDbMap2, "D");
			getConnectionList(conn, connFTPMap1, connFTPMap2, "F");
			getConnectionList(conn, connJDBCMap1, connJDBCMap2, "J");
			
			if (!dbFunctionSetting.isAliasOnly(conn)) {
				// With alias-only mode off, the returned map2 starts with the UID-to-name entries
				// of real connections. Alias entries added below go the other way, from alias name
				// to target UID.
				retDbMap2.putAll(connDbMap2);
				retFTPMap2.putAll(connFTPMap2);
				retJDBCMap2.putAll(connJDBCMap2);
			}
			
			for(Map<String,Object> map : aliasVector) {
				String aliasUid = (String) map.get("objectuid");
				String aliasName = (String) map.get("aliasname");
				aliasName = aliasName.trim();
				
				// The three type checks are separate ifs, so an alias appears under every type
				// whose map holds its target UID.
				if(connDbMap2.containsKey(aliasUid)) {
					connDbMap1.put(aliasName, aliasName);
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
	 * Builds the snapshot that checkAddRight reads. accessRight maps trimmed people UID plus
	 * trimmed object UID to the eight flag values joined together. belongRole lists the trimmed
	 * role UIDs whose member UserUID equals userUid. Any exception is printed and swallowed, and
	 * the returned map then has neither entry.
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
				String key = peopleuid.trim() + objectuid.trim();
				// Example: flags 0,1,0,0,0,0,0,0 give "01000000", and checkAddRight reads index
				// RIGHT_ADD, here '1'. Java concatenation turns a null flag into the text "null",
				// which shifts the later positions.
				String value = flag1 + flag2 + flag3 + flag4 + flag5 + flag6 + flag7 + flag8;
				accessRight.put(key, value);
			}
			
			belongRole.clear();
			for(int i=0;i<recordsRoleMember.size();i++) {
				Map<String,Object> m = recordsRoleMember.get(i);
				String roleuid = (String)m.get("RoleUID");
				String useruid = (String)m.get("UserUID");
				// The member's user UID is compared untrimmed, while the role UID is trimmed
				// before it is stored.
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
		// objectuid is trimmed so that padded input still matches the trimmed keys loadAccessRight
		// stores.
		if (objectuid != null)
			objectuid = objectuid.trim();
		if(userType.equals("R")) {
			return true;
		} else if(userUid == null) {
			return false;
		} else {
			String key = userUid + objectuid;
			if(accessRight.containsKey(key)) {	// the right is on the user himself
				String right = accessRight.get(key);
				if(right.charAt(RIGHT_ADD) == '1')
					return true;
			}
			
			// Roles are tried in belongRole order and the first one with the flag set returns
			// true. Without a match, the method falls through to false.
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
		
		Connection conn = ConnectionUtil.getConnection(); 
		try{
			sdsjobver.getRecordByVC(conn, uid, versionid, record);
		}
		finally{
			conn.close();
		}
		
		return record;
	}

	/**
	 * Strings the CDS version helper returns for deleted jobs.
	 */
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
	 * Reads the notification rows before deleteByJob removes them, because their NotificationUIDs
	 * are needed afterwards to delete the matching list rows. Doing the delete first would leave
	 * those list rows behind. All three steps share one connection.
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
			for(Map<String,Object> record : records) {
				String notiUid = (String) record.get("NotificationUID");
				notiList.delete(conn, notiUid);
			}
		}
		finally{
			conn.close();
		}
	}

	/**
	 * Searches jobs and their steps with optional filters. Each non-empty term becomes a LIKE
	 * pattern, a flag that adds one AND clause, and a value in parameterList. The clauses are
	 * appended in the same order the values were added, because placeholders are bound by
	 * position. On any error it prints the trace, calls createDbUnnestFunction and returns the
	 * rows read so far.
	 */
	@Override
	public List<Map<String, String>> searchJob(String domain, String busEntity,
			String category, String job, String agent, String connection, String frequency, String filesource, String text) {

		List<Map<String, String>> retList = new ArrayList<Map<String, String>>();

		// store each terms if they are not empty
		List<String> parameterList = new LinkedList<String>();
		boolean cdDomain = false;
		boolean cdEntity = false;
		boolean cdCategory = false;
		boolean cdJob = false;
		boolean cdAgent = false;
		boolean cdConnection = false;
		boolean cdFrequency = false;
		boolean cdFilesource = false;
		boolean cdText = false;
		boolean cdAliasDomain = false;
		boolean cdAliasAgent = false;
		boolean cdAliasConnection = false;
		boolean cdAliasFrequency = false;
		boolean cdAliasFilesource = false;

		// A leading $ marks an alias term. Plain terms are wrapped in % only when they hold no %
		// already, while alias terms are always wrapped. An empty term fails both tests, since
		// indexOf returns -1, and adds no filter. Examples: "etl" becomes "%etl%", "etl%" stays,
		// and "$D1" becomes "%$D1%" and filters Alias_Domain.
		if (!domain.isEmpty() && domain.indexOf("$") != 0) {
			cdDomain = true;
			if (domain.indexOf("%") == -1) {
				domain = "%" + domain + "%";
			}
			parameterList.add(domain);
		} else if (domain.indexOf("$") == 0) {
			cdAliasDomain = true;
			domain = "%" + domain + "%";
			parameterList.add(domain);
		}

		// Entity, category and job have no alias form, so a $ prefix is simply part of the pattern
		// for them.
		if (!busEntity.isEmpty()) {
			cdEntity = true;
			if (busEntity.indexOf("%") == -1) {
				busEntity = "%" + busEntity + "%";
			}
			parameterList.add(busEntity);
		}

		if (!category.isEmpty()) {
			cdCategory = true;
			if (category.indexOf("%") == -1) {
				category = "%" + category + "%";
			}
			parameterList.add(category);

		}

		if (!job.isEmpty()) {
			cdJob = true;
			if (job.indexOf("%") == -1) {
				job = "%" + job + "%";
			}
			parameterList.add(job);
		}

		// The agent term follows the domain rule: plain terms filter the resolved agent name, and
		// $-prefixed terms filter the stored Alias_Agent value.
		if (!agent.isEmpty() && agent.indexOf("$") != 0) {
			cdAgent = true;

			if (agent.indexOf("%") == -1) {
				agent = "%" + agent + "%";
			}
			parameterList.add(agent);

		} else if (agent.indexOf("$") == 0) {
			cdAliasAgent = true;

			agent = "%" + agent + "%";
			parameterList.add(agent);
		}

		if (!connection.isEmpty() && connection.indexOf("$") != 0) {
			cdConnection = true;

			if (connection.indexOf("%") == -1) {
				connection = "%" + connection + "%";
			}
			parameterList.add(connection);
		} else if (connection.indexOf("$") == 0) {
			cdAliasConnection = true;
		}

		if (!frequency.isEmpty() && frequency.indexOf("$") != 0) {
			cdFrequency = true;

			if (frequency.indexOf("%") == -1) {
				frequency = "%" + frequency + "%";
			}
			parameterList.add(frequency);
		} else if (frequency.indexOf("$") == 0) {
			cdAliasFrequency = true;

			frequency = "%" + frequency + "%";
			parameterList.add(frequency);
		}

		if (!filesource.isEmpty() && filesource.indexOf("$") != 0) {
			cdFilesource = true;

			if (filesource.indexOf("%") == -1) {
				filesource = "%" + filesource + "%";
			}
			parameterList.add(filesource);
		} else if (filesource.indexOf("$") == 0) {
			cdAliasFilesource = true;

			filesource = "%" + filesource + "%";
			parameterList.add(filesource);
		}

		// The text term is added four times because the text clause has four placeholders: step
		// XML, step DM XML, step name and job name.
		if (!text.isEmpty() ) {
			cdText = true;

			if (text.indexOf("%") == -1) {
				text = "%" + text + "%";
			}
			parameterList.add(text);
			parameterList.add(text);
			parameterList.add(text);
			parameterList.add(text);
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			conn = ConnectionUtil.getConnection();
			StringBuffer sql = new StringBuffer();

			// The outer select lists 22 columns in a fixed order, and the reader below fetches
			// them by position 1 to 22, so the list and the getString indexes must change
			// together. Step_XML and Step_DM_XML are computed inside and not selected, yet the
			// outer WHERE can still filter on them.
			sql.append("SELECT Business_Entity, Business_Uid, Category, Category_Uid, Job, Job_Uid, Job_status, Description, ");
			sql.append("JCS_Agent, Domain, Frequency, Step, Step_Uid, Step_status, Use_Connection_Type, Use_Connection, Alias_Domain, Alias_Agent, Alias_Frequency, Alias_Connection, Filesource, Alias_Filesource ");
			sql.append("FROM ( ");
			sql.append("	SELECT distinct d.busentityname as Business_Entity, d.busentityuid as Business_Uid, ");
			sql.append("	b.categoryname as Category, c.categoryuid as Category_Uid, ");
			sql.append("	a.jobname as Job, a.jobuid as Job_Uid, a.description as Description, ");
			// Each resource is resolved three ways, and coalesce keeps the first non-null: a
			// direct UID match, an alias under the job's business entity, then a global alias. The
			// raw stored value is kept as the matching Alias_ column.
			sql.append("	coalesce(o.agentname, kb.agentname, kd.agentname) as JCS_Agent, a.agentuid as Alias_Agent, ");
			sql.append("	coalesce(z.filesourcename, zb.filesourcename, zd.filesourcename) as Filesource, a.filesourceuid as Alias_Filesource, ");
			sql.append("	coalesce(e.name, eb.name, ed.name) as Domain, a.domainuid as Alias_Domain, ");
			sql.append("	coalesce(f.frequencyname, fb.frequencyname, fd.frequencyname) as Frequency, a.frequencyuid as Alias_Frequency, ");
			sql.append("	a.activate as Job_status, g.stepname as Step, g.stepuid as Step_Uid, ");
			sql.append("	g.activate as Step_status, coalesce(j.connectionname, l.connectionname, n.connectionname) as Use_Connection, i.connectionuid as Alias_Connection, ");
			// Connection type letters become display labels here; the else branch passes any other
			// letter through unchanged.
			sql.append("	case coalesce(j.connectiontype, l.connectiontype, n.connectiontype) ");
			sql.append("		when 'J' then 'JDBC' ");
			sql.append("		when 'M' then 'Mail Server' ");
			sql.append("		when 'F' then 'FTP Server' ");
			sql.append("		when 'D' then 'Database' ");
			sql.append("		when 'S' then 'Sap' ");
			sql.append("		when 'N' then 'Notes' ");
			sql.append("		when 'H' then 'Hadoop' ");
			sql.append("		else coalesce(j.connectiontype, l.connectiontype, n.connectiontype) ");
			sql.append("	end as Use_Connection_Type, g.xmldata as Step_XML, h.xmldata as Step_DM_XML ");
			// Every join hangs off job with LEFT JOIN, so a job with no category, steps or
			// resources still yields a row, with nulls in those columns.
			sql.append("	FROM job a ");
			sql.append("	LEFT JOIN jobcategory b ON a.categoryuid = b.categoryuid ");
			sql.append("	LEFT JOIN busentitycategory c ON b.categoryuid = c.categoryuid ");
			sql.append("	LEFT JOIN busentity d ON c.busentityuid = d.busentityuid ");
			sql.append("	LEFT JOIN domain e ON a.domainuid = e.domainuid ");
			
			// ea matches an alias whose name equals the job's stored domain value and whose parent
			// is the job's business entity; eb then reads the domain it points to.
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) as ea ");
			sql.append("	ON a.domainuid = ea.aliasname AND d.busentityuid = ea.parentuid ");
			sql.append("	LEFT JOIN domain eb ON ea.objectuid = eb.domainuid ");

			// ec and ed repeat the domain lookup for aliases under the "global" parent, the last
			// fallback in the coalesce.
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) ec");
			sql.append("	ON a.domainuid = ec.aliasname ");
			sql.append("	LEFT JOIN domain ed ON ec.objectuid = ed.domainuid");
			
			// File sources follow the same pattern: z direct, za and zb entity alias, zc and zd
			// global alias.
			sql.append("    LEFT JOIN filesource z ON a.filesourceuid = z.filesourceuid                           ");
            sql.append("    LEFT JOIN (                                                                           ");
            sql.append("   	SELECT parentuid, aliasname, objectuid FROM objectalias                              ");
            sql.append("    ) as za                                                                               ");
            sql.append("    ON a.filesourceuid = za.aliasname AND d.busentityuid = za.parentuid                   ");
            sql.append("    LEFT JOIN filesource zb ON za.objectuid = zb.filesourceuid                            ");
            sql.append("    LEFT JOIN (                                                                           ");
            sql.append("   	SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global'   ");
            sql.append("    ) zc                                                                                  ");
            sql.append("    ON a.filesourceuid = zc.aliasname                                                     ");
            sql.append("    LEFT JOIN filesource zd ON zc.objectuid = zd.filesourceuid                            ");
            
			// Frequencies follow the same pattern: f direct, fa and fb entity alias, fc and fd
			// global alias.
			sql.append("	LEFT JOIN frequency f ON a.frequencyuid = f.frequencyuid ");
			
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) fa ");
			sql.append("	ON a.frequencyuid = fa.aliasname AND d.busentityuid = fa.parentuid ");
			sql.append("	LEFT JOIN frequency fb ON fa.objectuid = fb.frequencyuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) fc ");
			sql.append("	ON a.frequencyuid = fc.aliasname ");
			sql.append("	LEFT JOIN frequency fd ON fc.objectuid = fd.frequencyuid ");

			// Step joins multiply rows, giving one output row per step and per connection UID it
			// references. So the reader can see several rows for one job.
			sql.append("	LEFT JOIN jobstep g ON a.jobuid = g.jobuid ");
			sql.append("	LEFT JOIN jobstepdm h ON g.stepuid = h.stepuid ");
			sql.append("	LEFT JOIN ( ");
			
			// connection uids referenced by data-mapping steps
			sql.append("		SELECT distinct stepuid, unnest(xpath('/dm/wrapper/plugin/connectionuid/text()', jsd.xmldata::xml))::text as connectionuid ");
            // Character references &#x00 to &#x1F are replaced by a space before the ::xml cast,
            // because XML 1.0 rejects most control characters and one bad row would fail the whole
            // query. Empty xmldata is excluded because the cast would fail on it.
            sql.append("        FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd WHERE xmldata != '' ");
			
			// connection uids referenced in step properties
			sql.append("		UNION ");
			// Property names and values come from two unnest calls in one select list and are
			// paired by position. Only the mailServer, sourceconnectionuid and targetconnectionuid
			// properties with a non-empty value are kept.
			sql.append("		SELECT stepuid, value as connectionuid ");
			sql.append("		FROM ( ");
			sql.append("			SELECT distinct stepuid, ");
			sql.append("			unnest(xpath('/xmldata/prop/@name', js.xmldata::xml))::text as prop, ");
			sql.append("			unnest(xpath('/xmldata/prop/@value', js.xmldata::xml))::text as value ");
			sql.append("			FROM (select regexp_replace(jobstep.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstep) as js WHERE xmldata != '' ");
			sql.append("		) ta ");
			sql.append("		WHERE ta.prop IN('mailServer', 'sourceconnectionuid', 'targetconnectionuid') AND ta.value !='' ");
			
			// connection uids referenced by big-data steps
			sql.append("		UNION ");
			// The third branch reads another XPath from the same step DM XML. UNION also removes
			// duplicate step and connection pairs across the branches.
			sql.append("		SELECT distinct stepuid, unnest(xpath('/bigdata-step/bigdata-operation/connectionuid/text()', jsd.xmldata::xml))::text as connectionuid ");
			sql.append("		FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd WHERE xmldata != '' ");
			
			sql.append("	) i ");
			sql.append("	ON g.stepuid = i.stepuid ");
			sql.append("	LEFT JOIN connection j ON i.connectionuid = j.connectionuid ");

			// k and l resolve a referenced connection alias under the job's entity, and m and n
			// under "global", the same way as the other resources.
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) k ");
			sql.append("	ON i.connectionuid = k.aliasname ");
			sql.append("	AND d.busentityuid = k.parentuid ");
			sql.append("	LEFT JOIN connection l ON k.objectuid = l.connectionuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("		WHERE parentuid = 'global' ");
			sql.append("	) m ");
			sql.append("	ON i.connectionuid = m.aliasname ");
			sql.append("	LEFT JOIN connection n ON m.objectuid = n.connectionuid ");
			
			// Agents follow the same pattern: o direct, ka and kb entity alias, kc and kd global
			// alias.
			sql.append("	LEFT JOIN jcsagent o ON a.agentuid = o.agentuid ");
			
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) ka ");
			sql.append("	ON a.agentuid = ka.aliasname AND d.busentityuid = ka.parentuid ");
			sql.append("	LEFT JOIN jcsagent kb ON ka.objectuid = kb.agentuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) kc ");
			sql.append("	ON a.agentuid = kc.aliasname ");
			sql.append("	LEFT JOIN jcsagent kd ON kc.objectuid = kd.agentuid ");
			
			sql.append(") ta ");
			
			// WHERE 1 = 1 lets every filter start with AND. It is added only when at least one
			// parameter exists, so a search by alias connection alone runs unfiltered and the Java
			// check does all the filtering.
			if(parameterList.size() != 0) {
				sql.append("WHERE 1 = 1 ");
				
				if(cdDomain) {
					sql.append("AND ta.Domain like ? ");
				}
				
				if(cdAliasDomain) {
					sql.append("AND ta.Alias_Domain like ? ");
				}
				
				if(cdEntity) {
					sql.append("AND ta.Business_Entity like ? ");
				}
				
				if(cdCategory) {
					sql.append("AND ta.Category like ? ");
				}
				
				if(cdJob) {
					sql.append("AND ta.Job like ? ");
				}
				
				if(cdAgent) {
					sql.append("AND ta.JCS_Agent like ? ");
				}
				
				if(cdAliasAgent) {
					sql.append("AND ta.Alias_Agent like ? ");
				}
				
				if(cdConnection) {
					sql.append("AND ta.Use_connection like ? ");
				}
				
				if(cdFrequency) {
					sql.append("AND ta.Frequency like ? ");
				}
				
				if(cdAliasFrequency) {
					sql.append("AND ta.Alias_Frequency like ? ");
				}
				
				if(cdFilesource) {
					sql.append("AND ta.Filesource like ? ");
				}
				if(cdAliasFilesource) {
					sql.append("AND ta.Alias_Filesource like ? ");
				}
				
				if(cdText) {
					sql.append("AND (ta.Step_XML like ? OR ta.Step_DM_XML like ? OR ta.Step like ? OR ta.Job like ? )");
				}
			}

			ps = conn.prepareStatement(sql.toString());

			// Binds parameterList in insertion order to placeholders 1..n, relying on the clause
			// order above.
			for (int i = 0; i < parameterList.size(); i++) {
				ps.setString(i+1, parameterList.get(i));
			}

			rs = ps.executeQuery();

			while (rs.next()) {
				Map<String, String> record = new HashMap<String, String>();
				
				// For one Job has a different related alias connection from global and domain scope

				String rsAliasConnection = rs.getString(20) == null ? "" : rs.getString(20).trim();

				// Rows whose alias connection does not contain the raw search term, leading $
				// included, are skipped. Example: term "$DB" keeps "$DB1" and drops an empty
				// value.
				if (cdAliasConnection && rsAliasConnection.indexOf(connection) < 0) {
					continue;
				}
				// A value that does not start with $ is a direct UID, not an alias name, so it is
				// blanked and the result shows an alias only when one was used. The same rule
				// applies to the domain, agent, frequency and file source alias columns below.
				if(rsAliasConnection.indexOf("$") != 0){
					rsAliasConnection = "";
				}

				// Null columns become empty strings so every record holds all 22 keys with
				// non-null values.
				String rsBusinessEntity = rs.getString(1) == null ? "" : rs.getString(1);
				String rsBusinessEntityUid = rs.getString(2) == null ? "" : rs.getString(2);
				String rsCategory = rs.getString(3) == null ? "" : rs.getString(3);
				String rsCategoryUid = rs.getString(4) == null ? "" : rs.getString(4);
				String rsJob = rs.getString(5) == null ? "" : rs.getString(5);
				String rsJobUid = rs.getString(6) == null ? "" : rs.getString(6);
				String rsJobStatus = rs.getString(7) == null ? "" : rs.getString(7);
				String rsDescription = rs.getString(8) == null ? "" : rs.getString(8);

				String rsAgent = rs.getString(9) == null ? "" : rs.getString(9);
				String rsDomain = rs.getString(10) == null ? "" : rs.getString(10);
				String rsFrequency = rs.getString(11) == null ? "" : rs.getString(11);
				String reStep = rs.getString(12) == null ? "" : rs.getString(12);
				String rsStepUid = rs.getString(13) == null ? "" : rs.getString(13);
				String rsStepStatus = rs.getString(14) == null ? "" : rs.getString(14);
				String rsConnectionType = rs.getString(15) == null ? "" : rs.getString(15);
				String rsConnectionName = rs.getString(16) == null ? "" : rs.getString(16);
				
				String rsAliasDomain = rs.getString(17) == null ? "" : rs.getString(17).trim();
				if(rsAliasDomain.indexOf("$") != 0){
					rsAliasDomain = "";
				}
				
				String rsAliasAgent = rs.getString(18) == null ? "" : rs.getString(18).trim();
				if(rsAliasAgent.indexOf("$") != 0){
					rsAliasAgent = "";
				}
				
				String rsAliasFrequency = rs.getString(19) == null ? "" : rs.getString(19).trim();
				if(rsAliasFrequency.indexOf("$") != 0){
					rsAliasFrequency = "";
				}
				
				// Only the file source and alias columns are trimmed; other names are returned as
				// stored.
				String rsFilesource = rs.getString(21) == null ? "" : rs.getString(21).trim();
				String rsAliasFilesource = rs.getString(22) == null ? "" : rs.getString(22).trim();
				if(rsAliasFilesource.indexOf("$") != 0){
					rsAliasFilesource = "";
				}
			

				// The record uses its own key names rather than the SQL column aliases; for
				// example Job_status becomes JobStatus and Use_Connection becomes ConnectionName.
				record.put("BusinessEntity", rsBusinessEntity);
				record.put("BusinessEntityUid", rsBusinessEntityUid);
				record.put("Category", rsCategory);
				record.put("CategoryUid", rsCategoryUid);
				record.put("Job", rsJob);
				record.put("JobUid", rsJobUid);
				record.put("JobStatus", rsJobStatus);
				record.put("Description", rsDescription);
				record.put("Agent", rsAgent);
				record.put("Domain", rsDomain);
				record.put("Frequency", rsFrequency);
				record.put("Step", reStep);
				record.put("StepUid", rsStepUid);
				record.put("StepStatus", rsStepStatus);
				record.put("ConnectionType", rsConnectionType);
				record.put("ConnectionName", rsConnectionName);
				record.put("AliasDomain", rsAliasDomain);
				record.put("AliasAgent", rsAliasAgent);
				record.put("AliasConnection", rsAliasConnection);
				record.put("AliasFrequency", rsAliasFrequency);
				record.put("Filesource", rsFilesource);
				record.put("AliasFilesource", rsAliasFilesource);
				
				retList.add(record);

			}
		} catch (Exception e) {
			// Any failure, including one from an XPath or XML cast, ends here. The method does not
			// throw; it returns the records collected before the failure.
			e.printStackTrace();
			createDbUnnestFunction();
		} finally {
			// Close failures are caught and ignored so they cannot replace the returned result.
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
		return retList;
	}	
	
	@Override
	public void checkDbUnnestFunction() {
		// Runs a query of the same shape as searchJob's step DM branch, with a trivial XPath, to
		// check that the database accepts it. The result is discarded because only success
		// matters.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "SELECT distinct stepuid, " +
					"unnest(xpath('/x/text()', jsd.xmldata::xml))::text as connectionuid "+ 
					"FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd  "+ 
					"WHERE xmldata != '' ";
			ps = conn.prepareStatement(sql);
			ps.executeQuery();
		} catch (Exception e) {
			// the query fails when the database lacks unnest(), so create it
			createDbUnnestFunction();
		} finally {
			
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
			}
		}
	}
	
	/**
	 * Defines unnest(anyarray) as a SQL function that returns each element of the array's first
	 * dimension, stepping over its bounds with generate_series. Example: an array of three
	 * elements with bounds 1..3 yields three rows. CREATE OR REPLACE lets it run again, and the
	 * statement also sets the function's owner. Any failure is swallowed, so callers cannot tell
	 * whether it worked.
	 */
	private void createDbUnnestFunction() {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "CREATE OR REPLACE FUNCTION unnest(anyarray) "+ 
			 "  RETURNS SETOF anyelement AS $BODY$ select $1[i] "+
			 "FROM   generate_series(array_lower($1,1),   array_upper($1,1)) i; $BODY$ "+ 
			 "  LANGUAGE 'sql' IMMUTABLE "+
			 "  COST 100 "+
			 "  ROWS 1000; "+
			 "ALTER FUNCTION unnest(anyarray) OWNER TO trinity;";
			ps = conn.prepareStatement(sql);
			ps.execute();
		} catch (Exception e) {
		} finally {			
			try {
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				
			}
		}
	}
	
	/**
	 * Reads one working calendar into a fresh map, which is returned even if the helper adds
	 * nothing.
	 */
	@Override
	public Map<String, Object> getDBWorkingCalendarRecord(String wcUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		Connection conn = ConnectionUtil.getConnection();
		try {
			wc.getRecord(conn, wcUid, record);
		} finally {
			conn.close();
		}
		return record;
	}

	/**
	 * All working calendars, loaded into a fresh vector.
	 */
	@Override
	public Vector<Map<String, Object>> getDBWorkingCalendarRecords() throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		try {
			wc.getRecords(conn, records);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Name check for working calendars. The overload below also passes a calendar UID, in the same
	 * way as the frequency name checks.
	 */
	@Override
	public boolean isWCNameExisting(String name) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean b = false;
		Connection conn = ConnectionUtil.getConnection();
		try {
			b = wc.isNameExisting(conn, name);
		} finally {
			conn.close();
		}
		return b;		
	}

	/**
	 * Passes the calendar UID with the name so the helper can narrow the check.
	 */
	@Override
	public boolean isWCNameExisting(String wcUid, String name) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean b = false;
		Connection conn = ConnectionUtil.getConnection();
		try {
			b = wc.isNameExisting(conn, wcUid, name);
		} finally {
			conn.close();
		}
		return b;
	}
	
	/**
	 * Inserts a working calendar and returns the helper's count.
	 */
	@Override
	public int insertDBWorkingCalendar(Map<String, Object> record) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.insert(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Updates a working calendar and returns the helper's count.
	 */
	@Override
	public int updateDBWorkingCalendar(Map<String, Object> record) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.update(conn, record);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Deletes a calendar row only. isInFrequency and isInJobExecution are separate usage checks,
	 * and this method calls neither.
	 */
	@Override
	public int deleteDBWorkingCalendar(String uid) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.delete(conn, uid);
		} finally {
			conn.close();
		}
		return ret;
	}
	
	/**
	 * Asks the calendar helper whether any frequency uses the calendar UID.
	 */
	@Override
	public boolean isInFrequency(String wcUid) throws Exception {
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		Connection conn = ConnectionUtil.getConnection();
		boolean ret = false;
		try {
			ret = wc.isInFrequency(conn, wcUid);
		} finally {			
			conn.close();
		}
		return ret;
	}

	/**
	 * Asks the calendar helper whether any job execution uses the calendar UID.
	 */
	@Override
	public boolean isInJobExecution(String wcUid) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		IDBWorkingCalendar wc = new DBWorkingCalendar();
		boolean ret = false;
		try {
			ret = wc.isInJobExecution(conn, wcUid);
		} finally {
			conn.close();
		}
		return ret;
	}
	
	/**
	 * Entries of one working calendar.
	 */
	@Override
	public Vector<Map<String, Object>> getDBWorkingCalendarListRecords(String wcUid)
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		Connection conn = ConnectionUtil.getConnection();
		try {
			wc.getRecords(conn, wcUid, records);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Inserts a batch of calendar entries in one helper call on one connection.
	 */
	@Override
	public int insertDBWorkingCalendarList(Vector<Map<String, Object>> records)
			throws Exception {
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		int ret = 0;
		Connection conn = ConnectionUtil.getConnection();
		try {
			ret = wc.insert(conn, records);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Removes the entries of a calendar UID. As with frequency lists, a delete followed by an
	 * insert here uses two connections.
	 */
	@Override
	public int deleteDBWorkingCalendarList(String uid) throws Exception {
		IDBWorkingCalendarList wc = new DBWorkingCalendarList();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = wc.delete(conn, uid);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * These four readers each return every alias row of one resource kind, with no entity or
	 * access-right filtering.
	 */
	@Override
	public Vector<Map<String, Object>> getAllConnectionAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllConnectionRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}
	
	/**
	 * Every agent alias row, across all parents.
	 */
	@Override
	public Vector<Map<String, Object>> getAllAgentAliasRecords() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllAgentRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}

	/**
	 * Every frequency alias row, across all parents.
	 */
	@Override
	public Vector<Map<String, Object>> getAllFrequencyAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllFrequencyRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;
	}

	/**
	 * Every file source alias row, across all parents.
	 */
	@Override
	public Vector<Map<String, Object>> getAllFilesourceAliasRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBObjectAlias alias = new DBObjectAlias();
		Connection conn = ConnectionUtil.getConnection();
		try {
			alias.getAllFilesourceRecords(conn, records);
		} finally {
			conn.close();
		}		
		return records;		
	}

	/**
	 * Resolves domain alias names to target UIDs for an entity. Example: global $D=dg plus entity
	 * $D=de and $E=ee give {$D=de, $E=ee}. Names and UIDs are trimmed, and a row with null
	 * parentuid, aliasname or objectuid throws NullPointerException.
	 */
	@Override
	public Map<String, String> getRealDomainAliasRecords(String busEntityUid)
			throws Exception {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Vector<Map<String, Object>> domainVarMap = this.getAliasDomainRecords(busEntityUid);
		List<Map<String, Object>> globalVarList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> varList = new ArrayList<Map<String,Object>>();		
		for(Map<String, Object> var : domainVarMap) {
			String parentuid = (String) var.get("parentuid");
			parentuid = parentuid.trim();
			if("global".equals(parentuid)) {
				globalVarList.add(var);
			} else {
				varList.add(var);	
			}			
		}
		// global aliases go in first so entity-level aliases override them
		for(Map<String, Object> var : globalVarList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		for(Map<String, Object> var : varList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		return aliasMap;
	}

	/**
	 * Same two-pass resolution as getRealDomainAliasRecords for file source aliases: rows are
	 * split by trimmed parentuid, and global ones are written first.
	 */
	@Override
	public Map<String, String> getRealFileSourceAliasRecords(String busEntityUid)
			throws Exception {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Vector<Map<String, Object>> fsVarMap = this.getAliasFileSourceRecords(busEntityUid);
		List<Map<String, Object>> globalVarList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> varList = new ArrayList<Map<String,Object>>();		
		for(Map<String, Object> var : fsVarMap) {
			String parentuid = (String) var.get("parentuid");
			parentuid = parentuid.trim();
			if("global".equals(parentuid)) {
				globalVarList.add(var);
			} else {
				varList.add(var);	
			}			
		}
		for(Map<String, Object> var : globalVarList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		// The entity pass runs second, so an entity alias replaces a global one of the same
		// trimmed name.
		for(Map<String, Object> var : varList) {
			String aliasname = (String) var.get("aliasname");
			String objectuid = (String) var.get("objectuid");
			aliasMap.put(aliasname.trim(), objectuid.trim());
		}
		return aliasMap;
	}

	/**
	 * Reads function settings into feature flags. If the settings table exists, a flag is true
	 * only when its column holds the text "1", so null, "0" or any other value gives false. If the
	 * table is missing, all step flags default to true and all option flags to false. Each key
	 * reads one column, for example EC from StepExtCmd and SR from StepOther1.
	 */
	@Override
	public Map<String, Boolean> getFunctionInfo() throws Exception {
		Map<String, Boolean> retMap = new HashMap<String, Boolean>();
		IDBFunctionSetting dbFS = new DBFunctionSettingImpl();
		Connection conn = ConnectionUtil.getConnection();
		boolean tableExist = false;
		try {
			tableExist = dbFS.tableExist(conn);
			if(tableExist) {
				Map<String, Object> record = new HashMap<String, Object>();
				dbFS.getRecord(conn, record);
				retMap.put("EC", "1".equals(record.get("StepExtCmd")));
				retMap.put("FTP", "1".equals(record.get("StepFtp")));
				retMap.put("MAIL", "1".equals(record.get("StepEmail")));
				retMap.put("DM", "1".equals(record.get("StepDM")));
				retMap.put("RDM", "1".equals(record.get("StepRDM")));
				retMap.put("TS", "1".equals(record.get("StepTDScript")));
				retMap.put("SS", "1".equals(record.get("StepSQLScript")));
				retMap.put("BD", "1".equals(record.get("StepBigData")));
				retMap.put("SR", "1".equals(record.get("StepOther1")));
				retMap.put("ALIAS_ONLY", "1".equals(record.get("OptionUseAliasOnly")));
				retMap.put("HOMEDIR_MODE", "1".equals(record.get("Option5")));
				retMap.put("VIEW_ENTITY_MODE", "1".equals(record.get("Option4")));			
				retMap.put("FORCE_RELEASE_LOCK_MODE", "1".equals(record.get("Option2")));
				retMap.put("IMPORT_EXCLUDE_RESOURCE", "1".equals(record.get("Option1")));				
			} else {
				retMap.put("EC", true);
				retMap.put("FTP", true);
				retMap.put("MAIL", true);
				retMap.put("DM", true);
				retMap.put("RDM", true);
				retMap.put("TS", true);
				retMap.put("SS", true);
				retMap.put("BD", true);
				retMap.put("SR", true);
				retMap.put("ALIAS_ONLY", false);
				retMap.put("HOMEDIR_MODE", false);
				retMap.put("VIEW_ENTITY_MODE", false);			
				retMap.put("FORCE_RELEASE_LOCK_MODE", false);
				retMap.put("IMPORT_EXCLUDE_RESOURCE", false);	
			}			
		} finally {
			conn.close();
		}	
		return retMap;
	}

	/**
	 * Passes both lists unchanged to the history helper, which decides how UIDs and versions
	 * combine.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobVersionHistoryByUidVer(
			List<String> uidList, List<String> verList) throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBJobVersionHistory history = new DBJobVersionHistory();
		Connection con = ConnectionUtil.getConnection();
		try {
			history.getRecordsByUidVer(con, uidList, verList, record);
		} finally {
			con.close();
		}	
		return record;
	}

	/**
	 * Meta-table rows for a list of UIDs, loaded in one helper call.
	 */
	@Override
	public Vector<Map<String, Object>> getMetaVersionByUid(List<String> uidList)
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBMetaTable table = new DBMetaTable();
		Connection con = ConnectionUtil.getConnection();
		try {
			table.getRecordsByUid(con, uidList, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	/**
	 * Connections the helper treats as having no category.
	 */
	@Override
	public Vector<Map<String, Object>> getDBConnectionWithOutCategory()
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBConnection dbCon = new DBConnection();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbCon.getRecordWithOutCategory(con, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	/**
	 * Connections of one category UID.
	 */
	@Override
	public Vector<Map<String, Object>> getDBConnectionWithCategory(String categoryUid)
			throws Exception {
		Vector<Map<String, Object>> record = new Vector<Map<String, Object>>();
		IDBConnection dbCon = new DBConnection();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbCon.getRecordWithCategory(con, categoryUid, record);
		} finally {
			con.close();
		}	
		return record;
	}
	
	/**
	 * Reads a job's check-out row on its own connection, even when the caller already holds one,
	 * so getDBJobByDomain and its siblings keep two connections open while annotating a
	 * checked-out job.
	 */
	private Map<String, Object> getDBJobCheckOutStatusRecord(String uid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobCheckOutStatus dbcos = new DBJobCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			dbcos.getRecord(conn, uid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	/**
	 * Flow counterpart of the check-out lookup, also on its own connection.
	 */
	private Map<String, Object> getDBJobFlowChkOutStatus(String flowUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobFlowCheckOutStatus chkStatus = new DBJobFlowCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			chkStatus.getRecord(conn, flowUid, record);
		} finally {
			conn.close();
		}
		return record;
	}
	
	/**
	 * DAG counterpart of the check-out lookup, also on its own connection.
	 */
	private Map<String, Object> getDBJobDAGChkOutStatus(String dagUid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobDAGCheckOutStatus chkStatus = new DBJobDAGCheckOutStatus();
		Connection conn = ConnectionUtil.getConnection();
		try {
			chkStatus.getRecord(conn, dagUid, record);
		} finally {
			conn.close();
		}
		return record;
	}

	/**
	 * Lists the jobs, job flows and DAGs that use a domain, directly or through an alias name
	 * pointing at it, and adds check-out details to each. The returned vector holds jobs first,
	 * then flows, then DAGs.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobByDomain(String dominUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> flowRec = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> dagRec = new Vector<Map<String, Object>>();

		IDBJob dbjob = new DBJob();
		IDBJobFlow jobFlow = new DBJobFlow();
		IDBJobDAG jobDAG = new DBJobDAG();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByDomain(conn, dominUid, records);
			jobFlow.getRecordsByDomain(conn, dominUid, flowRec);
			jobDAG.getRecordsByDomain(conn, dominUid, dagRec);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, dominUid);
			// Each alias name is queried as if it were a domain UID, because a job can store an
			// alias name in place of the UID, as searchJob's alias joins show. Results are
			// appended to the same vectors.
			for (String aliasName : aliasList) {
				dbjob.getRecordsByDomain(conn, aliasName, records);
				jobFlow.getRecordsByDomain(conn, aliasName, flowRec);
				jobDAG.getRecordsByDomain(conn, aliasName, dagRec);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				// The status is normalised only in a local: "0" becomes "C", and "o" in either
				// case becomes "O". The row's own status value is not changed; only the three
				// check-out keys are written back.
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				// Only checked-out items look up a check-out row. Other items, and checked-out
				// items with no such row, get null for all three keys, so every row has the keys.
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						// The user's display id is read on the caller's connection, while the
						// check-out row came from a separate one.
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}

			// Same annotation for flows, using the jobflowuid key and the flow check-out lookup.
			for (Map<String, Object> flow : flowRec) {
				String flowuid = (String) flow.get("jobflowuid");
				String status = (String) flow.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobFlowChkOutStatus(flowuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				flow.put("CheckOutUserUID", checkoutuseruid);
				flow.put("FromIp", checkoutip);
				flow.put("CheckOutUserName", checkoutusername);
			}

			// DAG rows are keyed by jobDAGuid and use the DAG check-out lookup.
			for (Map<String, Object> dag : dagRec) {
				String daguid = (String) dag.get("jobDAGuid");
				String status = (String) dag.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobDAGChkOutStatus(daguid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				dag.put("CheckOutUserUID", checkoutuseruid);
				dag.put("FromIp", checkoutip);
				dag.put("CheckOutUserName", checkoutusername);
			}
			// Flows and then DAGs are appended after the jobs, giving the final order jobs, flows,
			// DAGs.
			records.addAll(flowRec);
			records.addAll(dagRec);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Jobs only. Connections are matched directly and through alias names, without the flow and
	 * DAG passes that the domain and frequency variants make.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobByConnection(String connectionUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByConnetion(conn, connectionUid, records);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, connectionUid);
			// Alias names for the connection UID are passed to the same helper method, so jobs
			// storing an alias instead of the UID are found too.
			for (String aliasName : aliasList) {
				dbjob.getRecordsByConnetion(conn, aliasName, records);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Same three-part lookup and annotation as getDBJobByDomain, using the frequency helpers and
	 * the frequency UID's alias names.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobByFrequency(String freqUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> flowRec = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> dagRec = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBJobFlow jobFlow = new DBJobFlow();
		IDBJobDAG jobDAG = new DBJobDAG();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByFreq(conn, freqUid, records);
			jobFlow.getRecordsByFreq(conn, freqUid, flowRec);
			jobDAG.getRecordsByFreq(conn, freqUid, dagRec);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, freqUid);
			for (String aliasName : aliasList) {
				dbjob.getRecordsByFreq(conn, aliasName, records);
				jobFlow.getRecordsByFreq(conn, aliasName, flowRec);
				jobDAG.getRecordsByFreq(conn, aliasName, dagRec);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> flow : flowRec) {
				String flowuid = (String) flow.get("jobflowuid");
				String status = (String) flow.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobFlowChkOutStatus(flowuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				flow.put("CheckOutUserUID", checkoutuseruid);
				flow.put("FromIp", checkoutip);
				flow.put("CheckOutUserName", checkoutusername);
			}

			for (Map<String, Object> dag : dagRec) {
				String daguid = (String) dag.get("jobDAGuid");
				String status = (String) dag.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobDAGChkOutStatus(daguid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				dag.put("CheckOutUserUID", checkoutuseruid);
				dag.put("FromIp", checkoutip);
				dag.put("CheckOutUserName", checkoutusername);
			}
			records.addAll(flowRec);
			records.addAll(dagRec);
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Jobs only, matched by agent UID and by any alias name pointing at it, then annotated with
	 * check-out details.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobByJCSAgent(String agentUid) throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBJob dbjob = new DBJob();
		IDBUser dbuser = new DBUser();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjob.getRecordsByJcsAgent(conn, agentUid, records);
			// 增加关联jobuid Begin
			List<String> aliasList = getAliasNameByTarget(conn, agentUid);
			for (String aliasName : aliasList) {
				dbjob.getRecordsByJcsAgent(conn, aliasName, records);
			}
			// 增加关联jobuid End
			for (Map<String, Object> job : records) {
				String jobuid = (String) job.get("jobuid");
				String status = (String) job.get("status");
				if (status.equals("0")) {
					status = "C";
				}
				String checkoutuseruid = null, checkoutusername = null, checkoutip = null;
				if (status.equalsIgnoreCase("O")) {
					status = "O";
					Map<String, Object> jobCOS = getDBJobCheckOutStatusRecord(jobuid);
					if (!jobCOS.isEmpty()) {
						checkoutuseruid = (String) jobCOS.get("CheckOutUserUID");
						checkoutip = (String) jobCOS.get("FromIp");
						checkoutusername = dbuser.getUserIDbyUID(conn, checkoutuseruid);
					}
				}
				job.put("CheckOutUserUID", checkoutuseruid);
				job.put("FromIp", checkoutip);
				job.put("CheckOutUserName", checkoutusername);
			}
		} finally {
			conn.close();
		}
		return records;
	}

	/**
	 * Decides whether a user's password has expired and whether login is allowed. PwdEnforce "0",
	 * or a PwdExpireDay that is null or zero, turns the check off, so login is allowed and nothing
	 * has expired. Otherwise expiry holds from the change day plus PwdExpireDay days, counted in
	 * whole days. Example: changed on day D with 90 days, expired from day D+90, that day
	 * included.
	 */
	@Override
	public Map<String, Object> passwordIsExpire(String userID) throws Exception {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Vector<Map<String, Object>> records = new Vector<>();
		Connection con = ConnectionUtil.getConnection();
		IDBTrinityConfig dbConfig = new DBTrinityConfig();
		try {
			dbConfig.getTrinityConfig(con, records);
			// Only the first configuration row is read; an empty result throws
			// IndexOutOfBoundsException here.
			Map<String, Object> config = records.get(0);
			String pwdEnforce = (String) config.get("PwdEnforce");
			// The cast requires the helper to store PwdExpireDay as an Integer; any other numeric
			// type fails with ClassCastException.
			Integer expireDay = (Integer) config.get("PwdExpireDay");
			if ("0".equals(pwdEnforce) || expireDay == null || expireDay == 0) {
				retMap.put("Login", true);
				retMap.put("IsExpire", false);
				return retMap;
			}
			Vector<Map<String, Object>> userRecords = new Vector<>();
			IDBUser user = new DBUser();
			user.getRecords(con, userID, userRecords);
			// Only the first user row is used; no matching user throws IndexOutOfBoundsException.
			Map<String, Object> userRecord = userRecords.get(0);
			String pwdChangeTime = (String) userRecord.get("PwdChangeTime");
			Date changeD = sdf.parse(pwdChangeTime);
			// Formatting to yyyy-MM-dd and parsing back drops the time, so a change late in a day
			// counts from that day's start.
			changeD = sdfYMD.parse(sdfYMD.format(changeD));
			Calendar cal = Calendar.getInstance();
			cal.setTime(changeD);
			cal.add(Calendar.DAY_OF_YEAR, expireDay);
			Date needChangeDay = cal.getTime();
			Date today = sdfYMD.parse(sdfYMD.format(new Date()));
			// Using >= makes the expiry day itself count as expired.
			boolean isExpire = today.getTime() >= needChangeDay.getTime();
			retMap.put("IsExpire", isExpire);
			// Only PwdEnforce "2" blocks login on expiry. "1" and any other value allow login,
			// with IsExpire still reported.
			if ("2".equals(pwdEnforce) && isExpire) {
				retMap.put("Login", false);
			} else if ("1".equals(pwdEnforce) && isExpire) {
				retMap.put("Login", true);
			} else {
				retMap.put("Login", true);
			}
			return retMap;
		} finally {
			con.close();
		}
	}

	/**
	 * Inserts a job alert version from a record map and returns the helper's count.
	 */
	@Override
	public int insertDBJobAlertVersion(Map<String, Object> record) throws Exception {
		IDBJobAlertVersion dbjobAlertver = new DBJobAlertVersion();
		Connection con = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbjobAlertver.insert(con, record);
		} finally {
			con.close();
		}
		return ret;
	}

	/**
	 * Reads the operation mode record into a fresh map.
	 */
	@Override
	public Map<String, Object> getDBOPModeRecord() throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBOPMode opMode = new DBOPMode();
		Connection con = ConnectionUtil.getConnection();
		try {
			opMode.getRecord(con, record);
		} finally {
			con.close();
		}
		return record;
	}

	/**
	 * Returns the first configuration row itself. With no rows, get(0) throws
	 * IndexOutOfBoundsException after the connection has closed.
	 */
	@Override
	public Map<String, Object> getDBTrinityConfig() throws Exception {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		IDBTrinityConfig dbConfig = new DBTrinityConfig();
		Connection con = ConnectionUtil.getConnection();
		try {
			dbConfig.getTrinityConfig(con, records);
		} finally {
			con.close();
		}
		return records.get(0);
	}

	/**
	 * Same arguments as getDBJobVersionRecordForVC, passed to the helper's getRecordForVC_Diff.
	 */
	@Override
	public Map<String, Object> getDBJobVersionRecordForVC_Diff(String jobuid, String versionid) throws Exception {
		Map<String, Object> record = new HashMap<String, Object>();
		IDBJobVersion dbjobver = new DBJobVersion();

		Connection conn = ConnectionUtil.getConnection();

		try {
			dbjobver.getRecordForVC_Diff(conn, jobuid, versionid, record);
		} finally {
			conn.close();
		}
		return record;
	}

	/**
	 * Deletes the exclusion rows of one frequency and returns the helper's count.
	 */
	@Override
	public int deleteDBFreqExcludeByFreq(String freqUid) throws Exception {
		IDBFreqExclude dbFreqExclude = new DBFreqExclude();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0;
		try {
			ret = dbFreqExclude.deleteByFreq(conn, freqUid);
		} finally {
			conn.close();
		}
		return ret;
	}

	/**
	 * Builds "entity::category::name" for type "J" (job), "F" (flow) or "DAG". "J" and "F" match
	 * case-sensitively and "DAG" in any case. The record map is cleared between the object lookup
	 * and the category lookup so keys from the first row cannot leak into the second. Example:
	 * entity E, category C and job J give "E::C::J". An unrecognised type returns the empty
	 * string.
	 */
	@Override
	public String getFullName(String uid, String type) throws Exception {
		String fullName = "";
		Map<String, Object> record = new HashMap<String, Object>();
		IDBBusEntityCategory dbBusEntityCategory = new DBBusEntityCategory();

		Connection conn = ConnectionUtil.getConnection();

		try {
			if ("J".equals(type)) {
				IDBJob dbJob = new DBJob();
				dbJob.getRecord(conn, uid, record);
				String jobName = (String) record.get("JobName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				// For a job whose category record has no entity name, null is returned instead of
				// a full name.
				if (busName == null) {
					return null;
				} else {
					fullName = busName + "::" + cateName + "::" + jobName;
				}

			} else if ("F".equals(type)) {
				IDBJobFlow dbJobFlow = new DBJobFlow();
				dbJobFlow.getRecord(conn, uid, record);
				String flowName = (String) record.get("FlowName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				fullName = busName + "::" + cateName + "::" + flowName;
			} else if ("DAG".equalsIgnoreCase(type)) {
				IDBJobDAG dbJobDAG = new DBJobDAG();
				dbJobDAG.getRecord(conn, uid, record);
				String dagName = (String) record.get("DAGName");
				String cateUid = (String) record.get("CategoryUID");
				record.clear();
				dbBusEntityCategory.getRecordByCategory(conn, cateUid, record);
				String cateName = (String) record.get("CategoryName");
				String busName = (String) record.get("BusEntityName");
				fullName = busName + "::" + cateName + "::" + dagName;
			}
		} finally {
			conn.close();
		}

		return fullName;
	}

	/**
	 * Collects the distinct alias names that point at a target UID, in first-seen order. A name
	 * repeated under several parents is listed once.
	 */
	private List<String> getAliasNameByTarget(Connection conn, String targetUid) throws SQLException {
		List<String> retList = new ArrayList<>();
		IDBObjectAlias dbObjectAlias = new DBObjectAlias();
		Vector<Map<String, Object>> records = new Vector<>();
		dbObjectAlias.getRecordsByTargetUid(conn, targetUid, records);
		for (Map<String, Object> rec : records) {
			String aliasName = (String) rec.get("aliasname");
			if (!retList.contains(aliasName)) {
				retList.add(aliasName);
			}
		}
		return retList;
	}

	/**
	 * Reports two schema flags, each from a helper that checks whether a column exists, so callers
	 * can adapt to the tables present.
	 */
	@Override
	public Map<String, Boolean> checkTableInfo() throws Exception {
		Map<String, Boolean> retMap = new HashMap<String, Boolean>();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBJobExecution dbJobExecution = new DBJobExecution();
			retMap.put("HOLIDAY_CALENDAR_FLAG", dbJobExecution.checkHolidayColumnExist(conn));
			IDBNotificationList2018 dbNotification2018 = new DBNotificationList2018();
			retMap.put("NOTIFICATION_NEW_COLUMN_FLAG", dbNotification2018.checkNotificationTypeColumnExist(conn));
		} finally {
			conn.close();
		}
		return retMap;
	}

	/**
	 * Merges variables from five scopes on one connection, each later scope overriding earlier
	 * ones: global domain, the job's domain, business entity, job category, then the job itself.
	 * Example: global X=1, domain X=2 and job X=3 give X=3. The domain and category come from the
	 * job's own row, while entityUid comes from the caller.
	 */
	@Override
	public Map<String, String> getReferenceVariable(String entityUid, String jobUid) throws Exception {
		Map<String, String> retMap = new HashMap();
		Connection conn = ConnectionUtil.getConnection();
		try {
			IDBJob dbJob = new DBJob();
			Map<String, Object> record = new HashMap();
			dbJob.getRecord(conn, jobUid, record);
			String domainUid = (String)record.get("DomainUID");
			String categoryUid = (String)record.get("CategoryUID");
			retMap.putAll(this.getDBDomainVariabelByUid(conn, "global"));
			retMap.putAll(this.getDBDomainVariabelByUid(conn, domainUid));
			retMap.putAll(this.getDBBusEntityVariable(conn, entityUid));
			retMap.putAll(this.getDBJobCategoryVariable(conn, categoryUid));
			retMap.putAll(this.getDBJobVariable(conn, jobUid));
		}finally {
			conn.close();
		}
		return retMap;
	}

	/**
	 * Lists the stream targets of a job that are active: jobstream rows for jobUid that are active
	 * themselves and whose target job, flow or DAG is also active. UNION removes duplicates across
	 * the three target kinds, and the same UID is bound to all three placeholders.
	 */
	@Override
	public List<String> checkTargetStreamNotActivate(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select js.streamjobuid from jobstream js join job j on js.streamjobuid = j.jobuid where js.jobuid = ? and js.activate = '1' and j.activate = '1' "
					+"union "
					+"select js.streamjobuid from jobstream js join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid = ? and js.activate = '1' and jf.activate = '1' "
					+"union "
					+"select js.streamjobuid from jobstream js join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid = ? and js.activate = '1' and jd.activate = '1'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			ps.setString(2, jobUid);
			ps.setString(3, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			// Each close has its own try, so one failing close does not skip the others; close
			// errors are discarded.
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Returns the active job flows whose map includes the job, read from view_flowmapjob. The
	 * jf.activate filter drops view rows without a matching flow despite the left join.
	 */
	@Override
	public List<String> checkJobWasExistActivateFlow(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select jf.jobflowuid from view_flowmapjob vf left join jobflow jf on vf.jobflowuid = jf.jobflowuid where jobuid = ? and jf.activate = '1'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Lists jobs with an active dependency rule on jobUid, meaning rules where jobUid is the
	 * depjobuid.
	 */
	@Override
	public List<String> checkJobWasDependencyOnOtherActivateRule(String jobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select jobuid from jobdependencyrule where depjobuid = ? and activate = '1'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Returns jobs mapped into the flow that are inactive themselves or sit in an inactive
	 * category. A view row with no matching job has null activate values and is not returned.
	 */
	@Override
	public List<String> checkFlowHasJobNotActivate(String flowUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select j.jobuid from view_flowmapjob fj "
					+"left join job j on j.jobuid = fj.jobuid "
					+"left join jobcategory jc on j.categoryuid = jc.categoryuid "
					+"where jobflowuid = ? and (j.activate = '0' or jc.activate = '0')";
			ps = conn.prepareStatement(sql);
			ps.setString(1, flowUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Finds active objects outside a category that reference something inside it. Jobs ('J') come
	 * from stream targets of the category's jobs, flows and DAGs, plus dependency rules on its
	 * jobs. Flows ('F') and DAGs ('DAG') come from stream targets of the category's jobs and of
	 * their own kind. Only active links, targets in another category and targets whose activate is
	 * not '0' count.
	 */
	@Override
	public List<Map<String, String>> checkCategoryCanInactivated(String categoryUid) throws Exception{
		List<Map<String, String>> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select jobuid, 'J' as type from job where jobuid in ( " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select jd.jobuid as jobuid from jobdependencyrule jd " 
					+"    left join job j on jd.jobuid = j.jobuid where jd.depjobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand jd.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobflowuid from jobflow where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join job j on js.streamjobuid = j.jobuid where js.jobuid in  " 
					+"     (select jobdaguid from jobdag where categoryuid = ?) "
					+"\tand js.activate = '1' and j.categoryuid != ? "
					+") and activate != '0' "
					+"union "
					+"select jobflowuid, 'F' from jobflow where jobflowuid in ( "
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and jf.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobflow jf on js.streamjobuid = jf.jobflowuid where js.jobuid in  " 
					+"     (select jobflowuid from jobflow where categoryuid = ?) "
					+"\tand js.activate = '1' and jf.categoryuid != ? "
					+") and activate != '0' "
					+"union "
					+"select jobdaguid, 'DAG' from jobdag where jobdaguid in ( "
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid in  " 
					+"     (select jobuid from job where categoryuid = ?) "
					+"\tand js.activate = '1' and jd.categoryuid != ? "
					+"  union " 
					+"    select streamjobuid as jobuid from jobstream js " 
					+"    left join jobdag jd on js.streamjobuid = jd.jobdaguid where js.jobuid in  " 
					+"     (select jobdaguid from jobdag where categoryuid = ?) "
					+"\tand js.activate = '1' and jd.categoryuid != ? "
					+") and activate != '0' "
					;
			// The query has sixteen placeholders, each bound to categoryUid; adding or removing a
			// subquery means renumbering these calls.
			ps = conn.prepareStatement(sql);
			ps.setString(1, categoryUid);
			ps.setString(2, categoryUid);
			ps.setString(3, categoryUid);
			ps.setString(4, categoryUid);
			ps.setString(5, categoryUid);
			ps.setString(6, categoryUid);
			ps.setString(7, categoryUid);
			ps.setString(8, categoryUid);
			ps.setString(9, categoryUid);
			ps.setString(10, categoryUid);
			ps.setString(11, categoryUid);
			ps.setString(12, categoryUid);
			ps.setString(13, categoryUid);
			ps.setString(14, categoryUid);
			ps.setString(15, categoryUid);
			ps.setString(16, categoryUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String uid = rs.getString(1);
				String type = rs.getString(2);
				Map<String, String> map = new HashMap();
				map.put("Uid", uid);
				map.put("Type", type);
				retList.add(map);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Returns pairs of an active flow in the category and an inactive job mapped into it, each as
	 * a map with FlowUid and JobUid.
	 */
	@Override
	public List<Map<String, String>> checkCategoryCanActivated(String categoryUid) throws Exception{
		List<Map<String, String>> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select jf.jobflowuid, j.jobuid from view_flowmapjob vf "
					+"left join jobflow jf on vf.jobflowuid = jf.jobflowuid "
					+"left join job j on j.jobuid = vf.jobuid "
					+"where jf.categoryuid = ? and jf.activate = '1' and j.activate = '0'";
			ps = conn.prepareStatement(sql);
			ps.setString(1, categoryUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String flowuid = rs.getString(1);
				String jobuid = rs.getString(2);
				Map<String, String> map = new HashMap();
				map.put("FlowUid", flowuid);
				map.put("JobUid", jobuid);
				retList.add(map);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Returns depJobUid once per matching rule when that target job, or its category, is inactive.
	 * The list is empty when no rule matches or when the target and its category are active.
	 */
	@Override
	public List<String> checkJobDependencyCanActivate(String jobUid, String depJobUid) throws Exception{
		List<String> retList = new ArrayList<>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select depjobuid from jobdependencyrule jd "
					+"left join job j on jd.depjobuid = j.jobuid "
					+"left join jobcategory jc on j.categoryuid = jc.categoryuid "
					+"where jd.jobuid = ? and depjobuid = ? and (j.activate = '0' or jc.activate = '0')";
			ps = conn.prepareStatement(sql);
			ps.setString(1, jobUid);
			ps.setString(2, depJobUid);
			rs = ps.executeQuery();
			while(rs.next()) {
				String qjobuid = rs.getString(1);
				retList.add(qjobuid);
			}
		}finally {
			try {
				if(rs != null) rs.close();
			}catch(SQLException e) {}
			try {
				if(ps != null) ps.close();
			}catch(SQLException e) {}
			try {
				if(conn != null) conn.close();
			}catch(SQLException e) {}
		}
		return retList;
	}
	
	/**
	 * Whole DAG exclusion table, completing the set of exclusion readers above.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDAGExcludeRecords()
			throws Exception {
		Vector<Map<String, Object>> records = new Vector();
		IDBJobDAGExclude jobDAGExclude = new DBJobDAGExclude();
		Connection conn = ConnectionUtil.getConnection();
		try{
			jobDAGExclude.getRecords(conn, records);
		}finally{
			conn.close();
		}
		return records;
	}
	
	/**
	 * Reads one DAG version by UID and version id string into a new map.
	 */
	@Override
	public Map<String, Object> getDBJobDAGVersionRecordForVC(
			String jobuid, String versionid) throws Exception {
		Map<String, Object> record = new HashMap();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbjobdagver.getRecordForVC( conn, jobuid, versionid, record);
		}finally{
			conn.close();
		}
		return record;
	}
	/**
	 * Strings the DAG version helper returns for deleted DAGs.
	 */
	@Override
	public ArrayList<String> getDBJobDAGVersionRecordsByDeleteJobUID() throws Exception {
		ArrayList<String> record = new ArrayList<>();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbjobdagver.getRecordsByDeleteJobUID( conn, record);
		}finally{
			conn.close();
		}
		return record;
	}
	/**
	 * All versions of one DAG in the helper's order.
	 */
	@Override
	public Vector<Map<String, Object>> getDBJobDAGVersionRecordsByOrder(
			String daguid) throws Exception {
		Vector<Map<String, Object>> records = new Vector();
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbjobdagver.getRecordsByOrder(
					conn, daguid,
					records
					);
		}finally{
			conn.close();
		}
		return records;
	}
	/**
	 * Highest DAG version number, as an int, from the helper.
	 */
	@Override
	public int getDBJobDAGVersionRecordsByFindMaxVersionID( String jobuid) throws Exception {
		IDBJobDAGVersion dbjobdagver = new DBJobDAGVersion();
		Connection conn = ConnectionUtil.getConnection();
		int ret = 0 ;
		try{
			ret = dbjobdagver.getRecordsByFindMaxVersionID(
					conn, jobuid
					);
		}finally{
			conn.close();
		}
		return ret ;
	}

	/**
	 * The DAG map version is chosen by version id and jobDAGversionuid together;
	 * insertDBDAGMapVersion writes the same pair.
	 */
	@Override
	public Map<String, Object> getDBDAGMapVersionRecordForVC(
			String jobuid, String versionid, String jobDAGversionuid) throws Exception {
		Map<String, Object> record = new HashMap();
		IDBDAGMapVersion dbfmv = new DBDAGMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{	
			dbfmv.getRecordForVC( conn, jobuid, versionid, record, jobDAGversionuid);
		}finally{
			conn.close();
		}
		return record;
	}
	/**
	 * Writes a DAG map version with an int version id and the DAG version UID.
	 */
	@Override
	public void insertDBDAGMapVersion(
			Map<String, Object> record, int versionid,String jobDAGversionuid)
			throws Exception {
		IDBDAGMapVersion dbto = new DBDAGMapVersion();
		Connection conn = ConnectionUtil.getConnection();
		try{
			dbto.insert(
					conn, record, versionid, jobDAGversionuid);
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Reverse of getFullName for jobs: finds a job UID by entity, category and job name through
	 * view_busentitycategory. It returns the first row's UID, or an empty string when nothing
	 * matches. With no ORDER BY, the database decides which of several matches comes first.
	 */
	@Override
	public String getJobIdByFullName(String entityName, String cateName, String jobName) throws Exception{
		String jobUid = "";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = ConnectionUtil.getConnection();
			String sql = "select a.jobuid from job a " + 
					" left join view_busentitycategory b on a.categoryuid = b.categoryuid " + 
					" where a.jobname = ? and b.busentityname = ? and b.categoryname = ?";
			ps = conn.prepareStatement(sql);
			// Values are bound in the SQL's placeholder order (job name, entity, category), not in
			// the method's parameter order.
			ps.setString(1, jobName);
			ps.setString(2, entityName);
			ps.setString(3, cateName);
			rs = ps.executeQuery();
			if(rs.next()) {
				jobUid = rs.getString(1);
			}
		}finally {
			DBUtility.close(ps, rs);
			conn.close();
		}
		return jobUid;
	}
	

}
