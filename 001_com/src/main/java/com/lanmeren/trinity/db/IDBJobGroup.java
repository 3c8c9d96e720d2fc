/*
 * Declares the data-access operations for the JobGroup table. Every method takes a Connection that
 * the caller has already opened. Reads return void and take a map or Vector that the caller
 * supplies.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobGroup {
	final String TABLE_NAME = "JobGroup"; 
	/**
	 * Interface fields are implicitly public, static and final, so every implementation and caller
	 * reads this same table name and column array.
	 */
	final String[] COLUMN_NAMES = {"JobGroupUID","JobGroupName","Description","BusEntityUID"};
	
	void getRecordsByEntity(Connection connection,String busEntityUID,Vector<Map<String,Object>> records) throws SQLException;
	void getRecordByUid(Connection connection,String uuid,Map<String,Object> record) throws SQLException;
	int insert(Connection connection,Map<String,Object> aRecord) throws SQLException;
	void update(Connection connection,Map<String,Object> aRecord) throws SQLException;
	int delete(Connection connection,String uuid) throws SQLException;
	boolean isNameExisting(Connection connection,String jobGroupName,String entityUID) throws SQLException;
	/**
	 * This overload also takes a JobGroupUID alongside the name and entity UID, and returns the
	 * same boolean.
	 */
	boolean isNameExisting(Connection connection,String jobGroupName,String entityUID,String jobGroupUID) throws SQLException;
	/**
	 * The output map holds String values only, unlike the Object-valued record maps used by the
	 * other reads here.
	 */
	void getNameByUidList(Connection connection, List<String> jobUids, Map<String,String> records) throws SQLException;
	void getRecordByName(Connection connection, String aGroupName, Map<String,Object> aRecord) throws SQLException;

}
