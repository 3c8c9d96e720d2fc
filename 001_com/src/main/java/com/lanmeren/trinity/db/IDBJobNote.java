/*
 * Declares access to the JobNote table, which stores a JobNote column beside a JobUID. Each method
 * needs an already opened Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBJobNote {
	final String TABLE_NAME = "JobNote"; 
	final String[] COLUMN_NAMES = {"JobUID","JobNote"};

	int insert(Connection aOpenedCon, Map<String, Object> aRecord) throws SQLException;
	int update(Connection aOpenedCon, Map<String, Object> aRecord) throws SQLException;
	int delete(Connection aOpenedCon, String aJobUid) throws SQLException;
	void getRecord(Connection aOpenedCon, String aJobUid, Map<String,Object> aRecord) throws SQLException;
	/**
	 * Takes a source and a target job UID and returns void, unlike the int-returning insert,
	 * update and delete.
	 */
	void duplicate(Connection aOpenedCon, String aFJobUid, String aTJobUid) throws SQLException;
}
