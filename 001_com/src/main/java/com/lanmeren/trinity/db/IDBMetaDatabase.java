/*
 * Declares lookups and deletion for MetaDatabase rows, which hold a name, description, database
 * type and XMLData keyed by MetaDatabaseUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaDatabase {
	final String TABLE_NAME = "MetaDatabase"; 
	final String[] COLUMN_NAMES = {"MetaDatabaseUID","MetaDatabaseName","Description","DatabaseType","XMLData"};
	void getRecords(Connection connection,Vector<Map<String,Object>> records) throws SQLException;
	void getRecord(Connection connection,String aMetaDatabaseUID,Map<String,Object>aRecord) throws SQLException;
	/**
	 * Fills a String-valued map from a list of UIDs, like IDBJobGroup.getNameByUidList.
	 */
	void getNameByUidList(Connection connection, List<String> jobUids, Map<String,String> records) throws SQLException;
	void getRecordByName(Connection connection,String aMetaDatabaseName,Map<String,Object>aRecord) throws SQLException;
	/**
	 * Declared to throw Exception rather than SQLException, so callers must catch or declare the
	 * broader type.
	 */
	int delete(Connection aCon,String aMetaDatabaseUID) throws Exception;
}
