/*
 * Declares access to JobStream, which links a JobUID to a StreamJobUID with Activate, Synchronized
 * and two only-for flags. A single link is addressed by the jobUID and streamJobUID pair. Per-job
 * reads, getUpStreamJob and deleteByJob take one job UID, and writes come as one map or a Vector
 * of maps.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStream {
	final String TABLE_NAME = "JobStream"; 
	/**
	 * These names are spelled Onlyforactivejob and Onlyforlastjob, while IDBJobStreamVersion uses
	 * OnlyForActiveJob and OnlyForLastJob. Java map keys are case-sensitive, so moving row maps
	 * between the two by name needs care.
	 */
	final String[] COLUMN_NAMES = {"JobUID","StreamJobUID","Activate","Description","Synchronized","Onlyforactivejob","Onlyforlastjob"};
    void getRecord(Connection connection,String jobUID,String streamJobUID,Map<String,Object> records ) throws SQLException;
    /**
     * Same arguments as getRecord, but it returns an int besides filling the map.
     */
    int getRecordEx(Connection connection,String jobUID,String streamJobUID,Map<String,Object> records ) throws SQLException;
	void getRecords(Connection connection,Vector<Map<String,Object>> records ) throws SQLException;
	void getRecords(Connection connection,String jobUID,Vector<Map<String,Object>> records) throws SQLException;
    void getRecordsByJob(Connection connection,String jobUID,Vector<Map<String,Object>> records) throws SQLException;
    void getUpStreamJob(Connection connection,String jobUID,Vector<Map<String,Object>> records) throws SQLException;
    int insert(Connection connection, Map<String, Object> aRecord) throws SQLException;
    void insertMany(Connection connection, Vector<Map<String,Object>> records) throws SQLException;
    int delete(Connection connection,String jobUID,String streamJobUID) throws SQLException;
    /**
     * Takes an includeInactive flag in addition to the job UID; no other delete in this interface
     * has a flag.
     */
    int deleteByJob(Connection connection,String jobUID,boolean includeInactive) throws SQLException;
    int update(Connection connection,Map<String,Object> aRecord) throws SQLException;
    
}
