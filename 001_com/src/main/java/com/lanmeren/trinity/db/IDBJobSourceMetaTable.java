/*
 * Declares access to JobSourceMetaTable, which pairs a JobUID with a MetaTableUID plus Activate,
 * Description and Type columns. A single row is addressed by that UID pair in getRecord,
 * getRecordEx and delete. The per-job reads and deleteByJob take only the job UID. Writes come as
 * one map (insert, update) or as a Vector of maps (insertMany).
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobSourceMetaTable {
	final String TABLE_NAME = "JobSourceMetaTable"; 
	final String[] COLUMN_NAMES = {"JobUID","MetaTableUID","Activate","Description","Type"};
    void getRecord(Connection aOpenedCon,String aJobUID,String aMetaTableUID,Map<String,Object> aRecord ) throws SQLException;
    /**
     * Same arguments as getRecord, but it returns an int besides filling aRecord.
     */
    int getRecordEx(Connection aOpenedCon,String aJobUID,String aMetaTableUID,Map<String,Object> aRecord ) throws SQLException;
	/**
	 * This overload has no filter parameter; the next one narrows the read by aJobUID.
	 */
	void getRecords(Connection aOpenedCon,Vector<Map<String,Object>> aRecords ) throws SQLException;
	void getRecords(Connection aOpenedCon,String aJobUID,Vector<Map<String,Object>> aRecords ) throws SQLException;
    /**
     * Has the same parameter shape as the job-scoped getRecords overload, but it is a separate
     * method, so the two can differ in what they fill.
     */
    void getRecordsByJob(Connection connection,String jobUID,Vector<Map<String,Object>> records) throws SQLException;
    int insert(Connection aOpenedCon, Map<String, Object> aRecord) throws SQLException;
    void insertMany(Connection aOpenedCon, Vector<Map<String,Object>> aRecords) throws SQLException;
    int delete(Connection aOpenedCon,String aJobUID,String aMetaTableUID) throws SQLException;
    int deleteByJob(Connection aOpenedCon,String aJobUID) throws SQLException;
    int update(Connection aOpenedCon,Map<String,Object> aRecord) throws SQLException;
}
