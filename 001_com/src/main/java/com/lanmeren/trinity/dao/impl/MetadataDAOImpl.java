/*
 * Spring service that reads and writes metadata rows: lookup tables, meta tables and their
 * layouts, meta databases, the source and target tables linked to a job, and the collection,
 * instance, entity and attribute hierarchy. Most methods open a connection from ConnectionUtil and
 * create a new helper for one table. They pass the connection and an empty map or vector, which
 * the helper fills, then close the connection. Several methods chain lookups on one connection to
 * build dotted names or to read a JDBC type from an instance's XML attributes. The job wizard
 * methods loop over selected tables and call the single-table readers once for each.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.XMLDataUtility;
import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.db.IDBJobSourceMetaTable;
import com.lanmeren.trinity.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMetaLookupTable;
import com.lanmeren.trinity.db.IDBMetaTable;
import com.lanmeren.trinity.db.IDBMetaTableLayout;
import com.lanmeren.trinity.db.impl.DBJobSourceMetaTable;
import com.lanmeren.trinity.db.impl.DBJobTargetMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaDatabase;
import com.lanmeren.trinity.db.impl.DBMetaLookupTable;
import com.lanmeren.trinity.db.impl.DBMetaTable;
import com.lanmeren.trinity.db.impl.DBMetaTableLayout;
import com.lanmeren.trinity.db.metaman.IDBMetaAttribute;
import com.lanmeren.trinity.db.metaman.IDBMetaCollection;
import com.lanmeren.trinity.db.metaman.IDBMetaEntity;
import com.lanmeren.trinity.db.metaman.IDBMetaInstance;
import com.lanmeren.trinity.db.metaman.impl.DBMetaAttribute;
import com.lanmeren.trinity.db.metaman.impl.DBMetaCollection;
import com.lanmeren.trinity.db.metaman.impl.DBMetaEntity;
import com.lanmeren.trinity.db.metaman.impl.DBMetaInstance;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * Holds no fields, and each call creates its own helpers and connection, so calls share no state
 * through this object.
 */
@Service
public class MetadataDAOImpl implements IMetadataDAO
{

	/**
	 * The returned map starts empty and holds exactly the keys the lookup helper's getRecord put
	 * into it for refuid.
	 */
	public Map<String, Object> getDBMetaLookupTableRecord(String refuid) throws Exception {
        Map<String, Object> record=new HashMap<String, Object>();
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dblookup.getRecord(conn, refuid, record);
    	conn.close();
    	return record;
	}

	/**
	 * Collects every lookup-table row that the helper links to the database uid, in the order the
	 * helper appends them.
	 */
	public Vector<Map<String, Object>> getDBMetaLookupTableRecordsByDB(String uid) throws Exception {
        Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dblookup.getRecordsByDB(conn, uid, records);
    	conn.close();
    	return records; 
	}
	
	@Override
	public String getDBLookupName(String refuid) throws Exception {
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	String ret = dblookup.getDBLookupName(conn, refuid);
    	conn.close();
    	return ret; 
	}
 
	/**
	 * The int result is the helper's insert result, passed through unchanged.
	 */
	public int insertDBMetaLookupTable(Map<String, Object> record) throws Exception {
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	try
    	{
    		// The result is stored before the finally block runs, so closing the connection cannot
    		// change the value the caller receives.
    		int ret=dblookup.insert(conn, record);
    		return ret;
    	}
    	finally
    	{
    		conn.close();
    	}
	}
	
	public void updateDBMetaLookupTable(Map<String, Object> record) throws Exception {
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dblookup.update(conn, record);
    	conn.close();
    }
	
	public int deleteDBMetaLookupTable(String uid) throws Exception {
        IDBMetaLookupTable dblookup=new DBMetaLookupTable();
    	Connection conn=ConnectionUtil.getConnection();
    	int ret=dblookup.delete(conn, uid);
    	conn.close();
    	return ret;
    }

	/**
	 * Single-table form; see the list overload below for reading many uids over one connection.
	 */
	public Map<String, Object> getDBMetaTableRecord(String uid) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
	    IDBMetaTable dbmetatab = new DBMetaTable();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			dbmetatab.getRecord(conn, uid, data);
			return data;
		}
		finally
		{
			conn.close();
		}
	}
	
	public Vector<Map<String, Object>> getDBMetaTableRecordsByDB(String dbuid) throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
	    IDBMetaTable dbmetatab = new DBMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		dbmetatab.getRecordsByDB(conn, dbuid, records);
		conn.close();
		return records;
	}

	/**
	 * Get Meta Table records through Table UID List
	 */
	public Map<String, Map<String, Object>> getDBMetaTableRecord(List<String> tableUidList) throws Exception 
	{
		// A LinkedHashMap keeps result keys in the order of tableUidList, and one connection
		// serves every lookup. A repeated uid, for example ["A","B","A"], yields keys A and B,
		// with A holding the map from the third read. An empty list gives an empty map, but a
		// connection is still opened and closed.
		Map<String, Map<String, Object>> ret = new LinkedHashMap<String, Map<String, Object>>();
		IDBMetaTable dbmetatab = new DBMetaTable();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			for(String tableUid : tableUidList)
			{
				// A new map for each uid keeps one table's columns from mixing into the next
				// table's record.
				Map<String, Object> data = new HashMap<String, Object>();
				dbmetatab.getRecord(conn, tableUid, data);
				ret.put(tableUid, data);
			}
		}
		finally
		{
			conn.close();
		}
		return ret;
	}
	
	@Override
	public void updateDBMetaTable(Map<String, Object> record) throws Exception {
		// The try/finally closes the connection even when update throws; the helper's result is
		// not returned.
		IDBMetaTable dbmetatab = new DBMetaTable();
		Connection conn = ConnectionUtil.getConnection();
		try
		{
			dbmetatab.update(conn, record);
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Rows come from the layout helper keyed by the meta table uid, one map per layout row.
	 */
	public Vector<Map<String, Object>> getDBMetaTableLayoutRecords(String metaTableUID) throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaTableLayout metaLayout=new DBMetaTableLayout();
		Connection conn=ConnectionUtil.getConnection();
		metaLayout.getRecords(conn, metaTableUID, records);
		conn.close();
		return records;
	}
	
	/**
	 * The map stays empty unless the helper finds a row for metaDatabaseUID; getMetaTableFullName
	 * relies on that emptiness check.
	 */
	public Map<String, Object> getDBMetaDatabaseRecord(String metaDatabaseUID) throws Exception {
		Map<String, Object> record=new HashMap<String, Object>();
		IDBMetaDatabase metaDb=new DBMetaDatabase();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecord(conn, metaDatabaseUID, record);
			return record;
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Reads every meta database row; no filter argument is passed to the helper.
	 */
	public Vector<Map<String, Object>> getDBMetaDatabaseRecords() throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaDatabase metaDb=new DBMetaDatabase();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecords(conn, records);
			return records;
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Both this method and getDBJobSourceMetaTableRecordsByJob take a job uid; which rows each
	 * returns depends on the helper's getRecords and getRecordsByJob.
	 */
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecords(String jobuid) throws Exception {
	    Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
	    IDBJobSourceMetaTable dbfrom = new DBJobSourceMetaTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dbfrom.getRecords(conn, jobuid, records);
    	conn.close();
    	return records;
	}
	
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecordsByJob(String jobuid) throws Exception {
	    Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
	    IDBJobSourceMetaTable dbfrom = new DBJobSourceMetaTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dbfrom.getRecordsByJob(conn, jobuid, records);
    	conn.close();
    	return records;
	}

	public int insertDBJobSourceMetaTable(Map<String, Object> record) throws Exception {
 	   IDBJobSourceMetaTable dbjsmeta=new DBJobSourceMetaTable();
    	Connection conn=ConnectionUtil.getConnection();
    	try
    	{
    		int ret=dbjsmeta.insert(conn, record);
    		return ret;
    	}
    	finally
    	{
    		conn.close();
    	}
	}
	
	/**
	 * The whole vector is handed to the helper in one call on a single connection, rather than
	 * being inserted one record at a time here.
	 */
	public void insertDBJobSourceMetaTableMany(Vector<Map<String, Object>> records) throws Exception {
	   IDBJobSourceMetaTable dbjsmeta=new DBJobSourceMetaTable();
	   Connection conn=ConnectionUtil.getConnection();
	   try
	   {
	      dbjsmeta.insertMany(conn, records);
	   }
	   finally
	   {
	      conn.close();
	   }
	}
	
	public int updateDBJobSourceMetaTable(Map<String, Object> record) throws Exception {
	   IDBJobSourceMetaTable dbjsmeta=new DBJobSourceMetaTable();
	   Connection conn=ConnectionUtil.getConnection();
	   try
	   {
	      int ret=dbjsmeta.update(conn, record);
	      return ret;
	   }
	   finally
	   {
	      conn.close();
	   }
	}
	
	/**
	 * Removes the link identified by the pair of job uid and meta table uid and returns the
	 * helper's count.
	 */
	public int deleteDBJobSourceMetaTable(String jobuid, String metatableuid) throws Exception {
	   IDBJobSourceMetaTable dbjsmeta=new DBJobSourceMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		int ret=dbjsmeta.delete(conn, jobuid, metatableuid);
		conn.close();
		return ret;
	}
	
	/**
	 * Deletes every source-table link for the job and returns the helper's count.
	 */
	public int deleteDBJobSourceMetaTableByJob(String jobuid) throws Exception {
		IDBJobSourceMetaTable dbjsmeta=new DBJobSourceMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		int ret = dbjsmeta.deleteByJob(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Unlike the target-table variant, the helper's return value is ignored here, so the caller
	 * gets the map in whatever state getRecordEx left it.
	 */
	public Map<String, Object> getDBJobSourceMetaTableRecordEx(String jobuid, String metatableuid) throws Exception {
		IDBJobSourceMetaTable dbjsmetatable=new DBJobSourceMetaTable();	
		Map<String,Object> record=new HashMap<String,Object>();
		Connection conn=ConnectionUtil.getConnection();
    	try
    	{
    		dbjsmetatable.getRecordEx(conn, jobuid, metatableuid, record);
    		return record;
    	}
    	finally
    	{
    		conn.close();
    	}
	}
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecords(String jobuid) throws Exception {
		Vector<Map<String,Object>> records=new Vector<Map<String,Object>>();
		IDBJobTargetMetaTable dbjsmetatable=new DBJobTargetMetaTable();
    	Connection conn=ConnectionUtil.getConnection();
    	dbjsmetatable.getRecords(conn, jobuid, records);
    	conn.close();
    	return records;    
	}
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecordsByJob(String jobuid)
		throws Exception {
		Vector<Map<String,Object>> records=new Vector<Map<String,Object>>();
		IDBJobTargetMetaTable dbjsmetatable=new DBJobTargetMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		dbjsmetatable.getRecordsByJob(conn, jobuid, records);
		conn.close();
		return records;
	}

	/**
	 * Mirrors insertDBJobSourceMetaTable but for the target-table helper.
	 */
	public int insertDBJobTargetMetaTable(Map<String, Object> record) throws Exception {
		IDBJobTargetMetaTable dbjtmeta=new DBJobTargetMetaTable();
    	Connection conn=ConnectionUtil.getConnection();
    	try
    	{
    		int ret=dbjtmeta.insert(conn, record);
    		return ret;
    	}
    	finally
    	{
    		conn.close();
    	}
	}
	
	public void insertDBJobTargetMetaTableMany(Vector<Map<String, Object>> records) throws Exception {
	   IDBJobTargetMetaTable dbjtmeta = new DBJobTargetMetaTable();
	   Connection conn = ConnectionUtil.getConnection();
	   try
	   {
	      dbjtmeta.insertMany(conn, records);
	   }
	   finally
	   {
	      conn.close();
	   }
	}
	
	public int updateDBJobTargetMetaTable(Map<String, Object> record) throws Exception {
		IDBJobTargetMetaTable dbjtmeta=new DBJobTargetMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		int ret=dbjtmeta.update(conn, record);
		conn.close();
		return ret;
	}
	
	public int deleteDBJobTargetMetaTable(String jobuid, String metatableuid) throws Exception {
		IDBJobTargetMetaTable dbjtmeta=new DBJobTargetMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		int ret=dbjtmeta.delete(conn, jobuid, metatableuid);
		conn.close();
		return ret;
	}
	
	/**
	 * Deletes every target-table link for the job and returns the helper's count.
	 */
	public int deleteDBJobTargetMetaTableByJob(String jobuid) throws Exception {
		IDBJobTargetMetaTable dbjtmeta=new DBJobTargetMetaTable();
		Connection conn=ConnectionUtil.getConnection();
		int ret=dbjtmeta.deleteByJob(conn, jobuid);
		conn.close();
		return ret;
	}

	/**
	 * Returns null unless getRecordEx reports 1.
	 */
	public Map<String, Object> getDBJobTargetMetaTableRecordEx(String jobuid, String metatableuid) throws Exception {
		Map<String,Object> record=new HashMap<String,Object>();
		IDBJobTargetMetaTable dbjtmeta=new DBJobTargetMetaTable();
	 	Connection conn=ConnectionUtil.getConnection();
	 	try
	 	{
	 	int ret=dbjtmeta.getRecordEx(conn, jobuid, metatableuid, record);
	 	// Any other count, such as 0 or 2, yields null and the partly filled map is discarded, so
	 	// callers must check for null.
	 	if(ret==1)
	 	{
	 		return record;
	 	}
	 	else
	 	{
	 		return null;
	 	}
	 	}
	 	finally
	 	{
	 		conn.close();
	 	}
	}
	
	/**
	 * The uid is passed straight to the attribute helper as the entity uid.
	 */
	public Vector<Map<String, Object>> getDBMetaAttributeRecords(String meUid) throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaAttribute metaAttr=new DBMetaAttribute();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaAttr.getRecords(conn, meUid, records);
			return records;
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * Lists the entities that belong to the given meta instance uid.
	 */
	public Vector<Map<String, Object>> getDBMetaEntityRecordsByMI(String miUid) throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaEntity metaEntity=new DBMetaEntity();
		Connection conn=ConnectionUtil.getConnection();
		metaEntity.getRecordsByMI(conn, miUid, records);
		conn.close();
		return records;
	}
	
	public String getDBMetaEntityDatabaseType(String meUid) throws Exception 
	{
		// Stays the empty string whenever the instance is not of type "D", so callers get ""
		// rather than null in that case.
		String ret = "";
		Connection conn =ConnectionUtil.getConnection();
		try
		{			
			IDBMetaEntity metaEntity=new DBMetaEntity();
			// Resolves the entity to its owning instance first; the instance row carries the type
			// and the XML attributes.
			String miUid = metaEntity.getMetaInstanceUidByME(conn, meUid);
			
			IDBMetaInstance metaInstance = new DBMetaInstance();
			Map<String, Object> record = new HashMap<String, Object>();
			metaInstance.getRecord(conn, miUid, record);
			String type = (String)record.get("InstanceType");
			// The constant comes first, so a missing InstanceType, which gives null, just skips
			// the branch instead of throwing.
			if( "D".equals(type) )
			{
				String xmldata = (String)record.get("ExtendAttribute");
				XMLDataUtility xmlUtil = new XMLDataUtility();
				// ExtendAttribute XML is parsed into a flat map of property names to values; if it
				// has no "jdbctype" entry, Map.get returns null and the method returns null rather
				// than "".
				Map<String, String> props = xmlUtil.parseXMLDataToHashMap(xmldata);
				ret = props.get("jdbctype");
			}
		}
		finally
		{	
			conn.close();
		}
		return ret;
	}
	
	/**
	 * The helper is created inside the try block, but the connection is still closed in finally if
	 * getRecord throws.
	 */
	public Map<String, Object> getDBMetaEntityRecord(String meUid) throws Exception {
		Map<String, Object> record=new HashMap<String, Object>();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			IDBMetaEntity metaEntity=new DBMetaEntity();
			metaEntity.getRecord(conn, meUid, record);
			return record;
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Reads every meta instance row with no filter.
	 */
	public Vector<Map<String, Object>> getDBMetaInstanceRecords() throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaInstance metaDb=new DBMetaInstance();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecords(conn, records);
			conn.close();
	    	return records;		
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * The map is empty unless the helper finds the instance; getEntityFullName checks for that
	 * case.
	 */
	public Map<String, Object> getDBMetaInstanceRecord(String miUid) throws Exception {
		Map<String, Object> record=new HashMap<String, Object>();
		IDBMetaInstance metaDb=new DBMetaInstance();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecord(conn, miUid, record);
			return record;			
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * For BULK operation in the Job Wizard
	 * Get Meta Table Layout Records with selected Tables
	 * 
	 * @param selectedTableList
	 * @return Map<String, Vector<Map<String, Object>>> as the Key is Table UID
	 * @throws Exception
	 */
	public Map<String, Vector<Map<String, Object>>> getDBMetaTableLayoutRecordsForJobWizard(List<Map<String, String>> selectedTableList) throws Exception
	{
		// A HashMap does not keep the order of selectedTableList. Each table opens and closes its
		// own connection through getDBMetaTableLayoutRecords. A repeated tableUid is read twice,
		// and the later result replaces the earlier one.
		Map<String, Vector<Map<String, Object>>> return_map = new HashMap<String,Vector<Map<String, Object>>>();
		for(Map<String, String> m : selectedTableList)
		{
			// Each entry is expected to hold its table uid under the key "tableUid"; if that key
			// is absent, null is passed as the table uid.
			Vector<Map<String, Object>> records = getDBMetaTableLayoutRecords(m.get("tableUid"));
			if(records != null)
			{
				return_map.put(m.get("tableUid"), records);
			}
		}
		return return_map;
	}
	
	/**
	 * For BULK operation in the Job Wizard
	 * Get Meta Attribute Records with selected Tables
	 * 
	 * @param selectedTableList
	 * @return Map<String, Vector<Map<String, Object>>> as the Key is Table UID
	 * @throws Exception
	 */
	public Map<String, Vector<Map<String, Object>>> getDBMetaAttributeRecordsForJobWizard(List<Map<String, String>> selectedTableList) throws Exception
	{
		Map<String, Vector<Map<String, Object>>> return_map = new HashMap<String,Vector<Map<String, Object>>>();
		for(Map<String, String> m : selectedTableList)
		{
			// The table uid from each selected entry is passed as the meUid argument of
			// getDBMetaAttributeRecords, so attributes are looked up by that value.
			Vector<Map<String, Object>> records = getDBMetaAttributeRecords(m.get("tableUid"));
			if(records != null)
			{
				return_map.put(m.get("tableUid"), records);
			}
		}
		return return_map;
	}
	
	/**
	 * Reads every meta collection row with no filter.
	 */
	public Vector<Map<String, Object>> getDBMetaCollectionRecords() throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaCollection metaDb=new DBMetaCollection();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecords(conn, records);
			conn.close();
	    	return records;		
		}
		finally
		{
			conn.close();
		}
	}
	
	public Map<String, Object> getDBMetaCollectionRecord(String mcUid) throws Exception {
		Map<String, Object> record=new HashMap<String, Object>();
		IDBMetaCollection metaDb=new DBMetaCollection();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaDb.getRecord(conn, mcUid, record);
			return record;			
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Lists the instances that belong to the given collection uid.
	 */
	public Vector<Map<String, Object>> getDBMetaInstanceRecordsByMCUid (String mcUid) throws Exception {
		Vector<Map<String, Object>> records=new Vector<Map<String, Object>>();
		IDBMetaInstance metaInstance=new DBMetaInstance();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaInstance.getRecordsByMCUid(conn, mcUid, records);
			return records;
		}
		finally
		{
			conn.close();
		}
	}
	
	/**
	 * Builds "databaseName.tableName" from two lookups on one connection. For example, table
	 * ORDERS whose MetaDatabaseUID points to database SALES yields "SALES.ORDERS". If either
	 * lookup fills nothing, the empty string is returned.
	 */
	public String getMetaTableFullName(String tableuid) throws Exception 
	{
		String fullName = "";
		Map<String, Object> record=new HashMap<String, Object>();
		IDBMetaTable metaTable = new DBMetaTable();
		IDBMetaDatabase  metaDb = new DBMetaDatabase();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaTable.getRecord(conn, tableuid, record);
			// An empty map is taken to mean the uid had no row; the helper is expected to add keys
			// only when a row exists.
			if(record.size() == 0)
			{
				return fullName;
			}
			String tableName = (String)record.get("MetaTableName");
			String dbUid = (String)record.get("MetaDatabaseUID");
			// The same map is reused, so clearing it is required; otherwise the table's leftover
			// keys would make the next size check pass even when no database row is found.
			record.clear();
			metaDb.getRecord(conn, dbUid, record);
			if(record.size() == 0)
			{
				return fullName;
			}
			String dbName = (String)record.get("MetaDatabaseName");
			// String concatenation turns a null name into the text "null", so a row lacking
			// MetaDatabaseName gives a result such as "null.ORDERS".
			fullName = dbName + "." + tableName;
		}
		finally
		{
			conn.close();
		}
		return fullName;
	}
	
	/**
	 * Walks entity to instance to collection on one connection and returns
	 * "collection.instance.entity". For example, entity Customer in instance Main of collection
	 * CRM gives "CRM.Main.Customer". It returns "" at the first step that finds no row.
	 */
	public String getEntityFullName(String entityUid) throws Exception 
	{
		String fullName = "";
		
		Map<String, Object> record=new HashMap<String, Object>();
		IDBMetaEntity metaEntity = new DBMetaEntity();
		IDBMetaInstance metaInstance = new DBMetaInstance();
		IDBMetaCollection  metaCollection = new DBMetaCollection();
		Connection conn=ConnectionUtil.getConnection();
		try
		{
			metaEntity.getRecord(conn, entityUid, record);
			if(record.size() == 0)
			{
				return fullName;
			}
			String entityName = (String)record.get("EntityName");
			// The instance uid is read from the entity row's "InstanceUuid" key, which links the
			// first lookup to the second.
			String instanceUid = (String)record.get("InstanceUuid");
			// The map is cleared before each reuse so that the emptiness check after the next
			// lookup reflects only that lookup's row.
			record.clear();
			metaInstance.getRecord(conn, instanceUid, record);
			if(record.size() == 0)
			{
				return fullName;
			}
			String instanceName = (String)record.get("InstanceName");
			// The collection uid comes from the instance row's "CollectionUuid" key and drives the
			// third lookup.
			String collectionUid = (String)record.get("CollectionUuid");
			record.clear();
			metaCollection.getRecord(conn, collectionUid, record);
			if(record.size() == 0)
			{
				return fullName;
			}
			String collectionName = (String)record.get("CollectionName");
			// Names are joined outermost first, the reverse of the lookup order, which runs from
			// entity up to collection.
			fullName = collectionName + "." + instanceName + "."+ entityName;
		}
		finally
		{
			conn.close();
		}
		return fullName;
	}
}
