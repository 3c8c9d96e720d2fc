/*
 * Reads, writes and checks rows of the BusEntity table, keyed by BusEntityUID and searched by
 * BusEntityName. Reads go through DBUtility, which builds a SELECT from COLUMN_NAMES and fills a
 * map or Vector supplied by the caller. Writes use prepared statements directly, close them in
 * finally and return the affected row count. The class carries no @Repository annotation, so
 * UIDBRegister does not use its interfaces when deciding which db-package classes to skip.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBBusEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBBusEntity implements IDBBusEntity  {

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		// Filters on the uid, which is passed to DBUtility as the single bind value.
		sqltext += " WHERE BusEntityUID = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		// Returns every entity, sorted by name.
		sqltext += " ORDER BY BusEntityName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void getRecordsByName(Connection con, String pattern, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		// The pattern reaches LIKE unchanged, so the caller supplies the wildcards, e.g.
		// "%sales%"; without them only the exact name matches.
		sqltext += " WHERE BusEntityName LIKE ? ORDER BY BusEntityName";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	@Override
	public void getRecordByName(Connection con, String pattern, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("BusEntity", COLUMN_NAMES);
		// Despite the parameter name, this is an exact match with no wildcard handling.
		sqltext += " WHERE BusEntityName = ?";
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, pattern);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("BusEntity", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret = 0;
		try {
			s = con.prepareStatement(sqltext);
			// Binds the first four column names in order as strings; a value of any other type
			// throws ClassCastException.
			s.setString(1, (String)record.get(COLUMN_NAMES[0]));
			s.setString(2, (String)record.get(COLUMN_NAMES[1]));
			s.setString(3, (String)record.get(COLUMN_NAMES[2]));
			s.setString(4, (String)record.get(COLUMN_NAMES[3]));
			ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try { s.close(); } catch (SQLException ignore){}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// The uid only selects the row and is never changed; an unknown uid updates nothing and
		// returns 0.
		String sqltext = "UPDATE BusEntity SET BusEntityName = ?, Description = ?, XMLData = ? WHERE BusEntityUID = ?";
		PreparedStatement s = null;
		int ret = 0;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)record.get("BusEntityName"));
			s.setString(2, (String)record.get("Description"));
			s.setString(3, (String)record.get("XMLData"));
			s.setString(4, (String)record.get("BusEntityUID"));
			ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try { s.close(); } catch (SQLException ignore){}
			}
		}
	}
	
	@Override
	public boolean isContainCategory(Connection con, String entityuid) throws SQLException {
		// True when at least one BusEntityCategory row refers to this entity.
		String sqltext = "SELECT 1 FROM BusEntityCategory WHERE BusEntityUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, entityuid);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean isContainJobGroup(Connection con, String entityuid) throws SQLException {
		// True when at least one JobGroup row refers to this entity.
		String sqltext = "SELECT 1 FROM JobGroup WHERE BusEntityUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, entityuid);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		// Deletes only the BusEntity row itself; referencing rows are not touched here.
		String sqltext = "DELETE FROM BusEntity WHERE BusEntityUID = ?";
		PreparedStatement s = null;
		int ret = 0;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, uid);
			ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try { s.close(); } catch (SQLException ignore){}
			}
		}
	}
	
	@Override
	public boolean isNameExisting(Connection con, String name) throws SQLException { 
		// Checks the name across all entities, which suits a new entity before insert.
		String sqltext = "SELECT 1 FROM BusEntity WHERE BusEntityName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String uid, String name) throws SQLException {
		// Leaves out the entity's own row, so saving entity U1 under its current name gives false,
		// while reusing another entity's name gives true.
		String sqltext = "SELECT 1 FROM BusEntity WHERE BusEntityUID <> ? AND BusEntityName = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isUidExisting(Connection con, String uid) throws SQLException {
		// Same "ends in 1" test as the other checks, applied to the uid.
		String sqltext = "SELECT 1 FROM BusEntity WHERE BusEntityUID = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1")) {
			return true;
		}
		else {
			return false;
		}
	}
}
