/*
 * Manages metaman.metacollection rows keyed by collectionuuid. insert binds five map values by
 * their COLUMN_NAMES position, and update rewrites only the name, secondname and description.
 * There are readers for one collection or for all collections by name. Three existence checks, one
 * of which looks in metaman.metainstance, each run a SELECT 1 through
 * DBUtility.executeSystemFunction.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaCollection implements IDBMetaCollection {

	/**
	 * All five values are bound as strings in COLUMN_NAMES order, so a non-String entry throws
	 * ClassCastException. Returns the update count.
	 */
	public int insert(Connection con, Map<String,Object> collectionRecord) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("metaman.metacollection", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)collectionRecord.get(COLUMN_NAMES[0]));
			s.setString(2, (String)collectionRecord.get(COLUMN_NAMES[1]));
			s.setString(3, (String)collectionRecord.get(COLUMN_NAMES[2]));
			s.setString(4, (String)collectionRecord.get(COLUMN_NAMES[3]));
			s.setString(5, (String)collectionRecord.get(COLUMN_NAMES[4]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Ignoring a close failure keeps it from hiding the insert's outcome.
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}
	}
	
	/**
	 * The map is read with the lowercase keys "collectionname", "secondname" and "description",
	 * not the COLUMN_NAMES entries. A map with differently cased keys therefore writes nulls.
	 * Returns 0 when uid matches no row.
	 */
	public int update(Connection con, String uid, Map<String,Object> collectionRecord) throws SQLException {
		String sqltext = "UPDATE metaman.metacollection SET";
		sqltext += " collectionname = ?, secondname = ?, description = ?";
		sqltext += " WHERE collectionuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)collectionRecord.get("collectionname"));
			s.setString(2, (String)collectionRecord.get("secondname"));
			s.setString(3, (String)collectionRecord.get("description"));
			s.setString(4, uid);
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
	 * Returns the number of rows removed, which is zero for an unknown uid.
	 */
	public int delete(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM metaman.metacollection WHERE collectionuuid = ?";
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
	 * Fills a single map for one collection rather than a list.
	 */
	public void getRecord(Connection con, String uid, Map<String,Object> collectionRecord) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.metacollection", COLUMN_NAMES);
		sqltext += " WHERE collectionuuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, collectionRecord, uid);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.metacollection", COLUMN_NAMES);
		// The full list comes back sorted by collectionname.
		sqltext += " ORDER BY collectionname";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * A non-null result that ends in "1" counts as found. A null result, meaning no row, counts as
	 * absent.
	 */
	public boolean isUidExisting(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT 1 FROM metaman.metacollection WHERE collectionuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
	
	/**
	 * Matches the exact collectionname, so the check is only as case-sensitive as the database
	 * comparison is.
	 */
	public boolean isNameExisting(Connection con, String name) throws SQLException {
		String sqltext = "SELECT 1 FROM metaman.metacollection WHERE collectionname = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
	
	/**
	 * Looks in metaman.metainstance, not the collection table. It returns true as soon as any
	 * instance row carries this collectionuuid, which can be used to refuse a delete that would
	 * leave such rows behind.
	 */
	public boolean isReferenceDatabase(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT 1 FROM metaman.metainstance WHERE collectionuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
}
