/*
 * Maintains rows of the MetaDatabase table, keyed by MetaDatabaseUID. Its statements name the
 * table without a schema, unlike the metaman-qualified tables used elsewhere. insert, update and
 * delete each use their own PreparedStatement and close it themselves. The readers pass the built
 * SELECT and its bind values to DBUtility.executeSELECT, and isUidExisting tests for a row with a
 * SELECT 1.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBMetaDatabase implements IDBMetaDatabase {

	/**
	 * The first five values come from the map in COLUMN_NAMES order as strings. The sixth
	 * placeholder is always set to a NULL timestamp, whatever the map holds for it. Returns the
	 * update count.
	 */
	public int insert(Connection con, Map<String,Object> databaseRecord) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("MetaDatabase", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)databaseRecord.get(COLUMN_NAMES[0]));
			s.setString(2, (String)databaseRecord.get(COLUMN_NAMES[1]));
			s.setString(3, (String)databaseRecord.get(COLUMN_NAMES[2]));
			s.setString(4, (String)databaseRecord.get(COLUMN_NAMES[3]));
			s.setString(5, (String)databaseRecord.get(COLUMN_NAMES[4]));
			s.setTimestamp(6, null);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// A close failure is dropped so the update count or the original exception still
			// reaches the caller.
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}
	}
	
	/**
	 * Uses the mixed-case keys "MetaDatabaseName", "Description", "XMLData" and "DatabaseType"
	 * from the map. A key that is absent binds null and overwrites the stored value. The sixth
	 * column that insert writes is left untouched here.
	 */
	public int update(Connection con, String uid, Map<String,Object> databaseRecord) throws SQLException {
		String sqltext = "UPDATE MetaDatabase SET";
		sqltext += " MetaDatabaseName = ?, Description = ?, XMLData = ?, DatabaseType = ?";
		sqltext += " WHERE MetaDatabaseUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)databaseRecord.get("MetaDatabaseName"));
			s.setString(2, (String)databaseRecord.get("Description"));
			s.setString(3, (String)databaseRecord.get("XMLData"));
			s.setString(4, (String)databaseRecord.get("DatabaseType"));
			s.setString(5, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}		
	}
	
	/**
	 * Returns the rows deleted, zero when dbuid is unknown.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM MetaDatabase WHERE MetaDatabaseUID = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}
	}
	
	/**
	 * Fills one map with the row for dbuid.
	 */
	public void getRecord(Connection con, String dbuid, Map<String,Object> databaseRecord) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		sqltext += " WHERE MetaDatabaseUID = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, databaseRecord, dbuid);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		// Sorting by MetaDatabaseName gives callers a stable, alphabetical list.
		sqltext += " ORDER BY MetaDatabaseName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * Results come back as a list because the WHERE clause does not limit how many rows share a
	 * name. The list order is not fixed.
	 */
	public void getRecordsByName(Connection con, String name, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("MetaDatabase", COLUMN_NAMES);
		sqltext += " WHERE MetaDatabaseName = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, name);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * Only a non-null result ending in "1" means the row exists. A null result gives false.
	 */
	public boolean isUidExisting(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT 1 FROM metadatabase WHERE metadatabaseuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
	
}
