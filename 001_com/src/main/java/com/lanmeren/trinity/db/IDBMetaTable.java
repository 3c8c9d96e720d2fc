/*
 * Declares access to MetaTable rows, which belong to a MetaDatabaseUID and carry a table type, a
 * version number, XMLData and an update time. Reads fill caller-supplied collections by database,
 * by a list of table UIDs, or by a single UID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaTable {
	final String TABLE_NAME = "MetaTable"; 
	/**
	 * The leading columns match IDBMetaLookupTable, with TableType in place of LookupTableType,
	 * plus a trailing UpdateTime.
	 */
	final String[] COLUMN_NAMES = {"MetaTableUID","MetaTableName","MetaDatabaseUID","Description","TableType","VersionNumber","XMLData","UpdateTime"};
	void getRecordsByDB(Connection connection,String aMetaDatabaseUID,Vector<Map<String,Object>> records) throws SQLException;
	void getRecordsByUid(Connection connection,List<String> aTableUIDS,Vector<Map<String,Object>> records) throws SQLException;
	void getRecord(Connection connection,String aMetaTableUID,Map<String,Object>records) throws SQLException;
	void update(Connection connection,Map<String,Object>records) throws SQLException;
	/**
	 * Sets the version from a String, while update takes a whole record map.
	 */
	void updateVersion(Connection connection, String aMetaTableUID, String aVersionNumber) throws SQLException;
	/**
	 * Throws Exception rather than SQLException, unlike delete below, so callers must handle the
	 * broader type.
	 */
	int deleteIncludeMetaTableLayoutByDB(Connection connection,String aMetaDatabaseUID) throws Exception;
	int delete(Connection connection,String aMetaTableUID) throws SQLException;
}
