/*
 * Declares data access for metadata: lookup tables, meta tables and their layouts, meta databases,
 * the source and target tables linked to a job, meta collections, instances, entities and
 * attributes. Rows come back as Map records, with many rows in a Vector. Every method declares
 * throws Exception. Source and target job links mirror each other through a full set of read,
 * insert, bulk insert, update, delete by table and job, and delete by job.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IMetadataDAO {
	
	public Map<String, Object> getDBMetaLookupTableRecord(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBMetaLookupTableRecordsByDB(String uid) throws Exception;
	
	public String getDBLookupName(String uid) throws Exception;
	
	/**
	 * Insert returns an int, but the update below returns void, so no count comes back from
	 * updates of lookup tables.
	 */
	public int insertDBMetaLookupTable(Map<String, Object> table) throws Exception;

	public void updateDBMetaLookupTable(Map<String, Object> table) throws Exception;

	public int deleteDBMetaLookupTable(String uid) throws Exception;

	public Map<String, Object> getDBMetaTableRecord(String uid) throws Exception;

	/**
	 * Overloaded: the list form returns one record per uid in an outer Map keyed by String instead
	 * of making one call per uid.
	 */
	public Map<String,Map<String,Object>> getDBMetaTableRecord(List<String> uids) throws Exception;
	
	public Vector<Map<String, Object>> getDBMetaTableRecordsByDB(String uid) throws Exception;
	
	public void updateDBMetaTable(Map<String, Object> table) throws Exception;
	
	public String getMetaTableFullName(String tableuid) throws Exception;
	
	public Vector<Map<String, Object>> getDBMetaTableLayoutRecords(String tableuid) throws Exception;
	
	/**
	 * Takes a list of table descriptors as String maps and returns layout rows grouped under
	 * String keys, one batch call instead of one call per table.
	 */
	public Map<String,Vector<Map<String,Object>>> getDBMetaTableLayoutRecordsForJobWizard(List<Map<String, String>> tables) throws Exception;
	
	public Map<String, Object> getDBMetaDatabaseRecord(String dbuid) throws Exception;

	public Vector<Map<String, Object>> getDBMetaDatabaseRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecords(String jobuid) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobSourceMetaTableRecordsByJob(String jobuid) throws Exception;
	
	public int insertDBJobSourceMetaTable(Map<String, Object> jst1) throws Exception;

	/**
	 * The bulk insert returns void, while the single insert returns an int.
	 */
	public void insertDBJobSourceMetaTableMany(Vector<Map<String, Object>> jstList) throws Exception;

	public int updateDBJobSourceMetaTable(Map<String, Object> newrecord) throws Exception;
	
	/**
	 * Deleting one link takes both the table uid and the job uid; the ByJob form removes by job
	 * uid alone.
	 */
	public int deleteDBJobSourceMetaTable(String tableuid1, String jobuid) throws Exception;

	public int deleteDBJobSourceMetaTableByJob(String jobuid) throws Exception;

	/**
	 * The Ex read is keyed by both a uid and a job uid.
	 */
	public Map<String, Object> getDBJobSourceMetaTableRecordEx(String uid, String jobuid) throws Exception;
	
	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecords(String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBJobTargetMetaTableRecordsByJob(String jobuid) throws Exception;
	
	public int insertDBJobTargetMetaTable(Map<String, Object> jtt1) throws Exception;

	public void insertDBJobTargetMetaTableMany(Vector<Map<String, Object>> jttList) throws Exception;

	public int updateDBJobTargetMetaTable(Map<String, Object> newrecord) throws Exception;

	public int deleteDBJobTargetMetaTable(String tableuid2, String jobuid) throws Exception;

	public int deleteDBJobTargetMetaTableByJob(String jobuid) throws Exception;

	public Map<String, Object> getDBJobTargetMetaTableRecordEx(String uid, String jobuid) throws Exception;

	public Vector<Map<String, Object>> getDBMetaCollectionRecords() throws Exception;
	
	public Map<String, Object> getDBMetaCollectionRecord(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBMetaInstanceRecords() throws Exception;

	/**
	 * Instances can be read all at once, by a collection uid or singly by uid.
	 */
	public Vector<Map<String, Object>> getDBMetaInstanceRecordsByMCUid(String uid) throws Exception;

	public Map<String, Object> getDBMetaInstanceRecord(String uid) throws Exception;
	
	public Vector<Map<String, Object>> getDBMetaEntityRecordsByMI(String uid) throws Exception;
	
	/**
	 * Returns only the database type string of one entity instead of its full record.
	 */
	public String getDBMetaEntityDatabaseType(String uid) throws Exception;
	
	public Map<String, Object> getDBMetaEntityRecord(String uid) throws Exception;
	
	public String getEntityFullName(String uid) throws Exception;

	public Vector<Map<String, Object>> getDBMetaAttributeRecords(String uid) throws Exception;
	
	/**
	 * Batch form of getDBMetaAttributeRecords, taking a list of entity descriptors and returning
	 * attribute rows grouped under String keys.
	 */
	public Map<String,Vector<Map<String,Object>>> getDBMetaAttributeRecordsForJobWizard(List<Map<String, String>> entities) throws Exception;
}
