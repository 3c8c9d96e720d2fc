/*
 * Declares access to MetaLookupTable rows, which belong to a MetaDatabaseUID and carry a type, a
 * version number and XMLData. Most methods take an open Connection. getKeyValueMap has none in its
 * signature.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaLookupTable {
	final String TABLE_NAME = "MetaLookupTable"; 
	final String[] COLUMN_NAMES = {"LookupTableUID","LookupTableName","MetaDatabaseUID","Description","LookupTableType","VersionNumber","XMLData"};
	void getRecordsByDB(Connection connection,String aMetaDatabaseUID,Vector<Map<String,Object>> records) throws SQLException;
	void getRecord(Connection connection,String aLookupTableUID,Map<String,Object>records) throws SQLException;
	
	int insert(Connection connection,Map<String,Object>records) throws SQLException;
	int delete(Connection connection,String aLookupTableUID) throws SQLException;
	void update(Connection connection,Map<String,Object>records) throws SQLException;
	/**
	 * Takes no Connection and declares no checked exception; it turns a content string into a
	 * String-to-String map.
	 */
	Map<String,String> getKeyValueMap(String aContent);
	/**
	 * Returns a String directly instead of filling a map.
	 */
	String getDBLookupName(Connection connection,String aUID) throws SQLException;
	/**
	 * Checks by name only, with no owning UID argument.
	 */
	boolean isExisting(Connection connection,String aLookupTableName) throws SQLException;
}
