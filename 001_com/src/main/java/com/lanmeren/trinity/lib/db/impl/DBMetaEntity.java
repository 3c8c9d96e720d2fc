/*
 * Stores entity definitions in metaman.MetaEntity, each identified by entityuuid and grouped by
 * instanceuuid. insert binds ten string values by COLUMN_NAMES position, and update replaces six
 * descriptive columns. Entities can be deleted one at a time or for a whole instance. Single-row
 * readers fill a map, and per-instance readers fill a list. Name and uid checks run a SELECT 1
 * through DBUtility.executeSystemFunction and treat a result ending in "1" as a match.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBMetaEntity implements IDBMetaEntity {

	/**
	 * All ten values are bound as strings, by position in COLUMN_NAMES order, the same order the
	 * insert statement is built from.
	 */
	public int insert(Connection con, Map<String,Object> EntityRecord) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("metaman.MetaEntity", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)EntityRecord.get(COLUMN_NAMES[0]));
			s.setString(2, (String)EntityRecord.get(COLUMN_NAMES[1]));
			s.setString(3, (String)EntityRecord.get(COLUMN_NAMES[2]));
			s.setString(4, (String)EntityRecord.get(COLUMN_NAMES[3]));
			s.setString(5, (String)EntityRecord.get(COLUMN_NAMES[4]));
			s.setString(6, (String)EntityRecord.get(COLUMN_NAMES[5]));
			s.setString(7, (String)EntityRecord.get(COLUMN_NAMES[6]));
			s.setString(8, (String)EntityRecord.get(COLUMN_NAMES[7]));
			s.setString(9, (String)EntityRecord.get(COLUMN_NAMES[8]));
			s.setString(10, (String)EntityRecord.get(COLUMN_NAMES[9]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Close errors are swallowed so they cannot override what executeUpdate returned or
			// threw.
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}
	}
	
	/**
	 * Reads the mixed-case keys "EntityName", "SecondName", "Description", "EntityType", "Ddl" and
	 * "ExtendAttribute" from the map. Absent keys bind null. Unlike the delete methods, it returns
	 * no update count, so callers cannot learn here whether uid matched a row.
	 */
	public void update(Connection con, String uid, Map<String,Object> EntityRecord) throws SQLException {
		String sqltext = "UPDATE metaman.metaentity SET";
		sqltext += " entityname = ?, secondname = ?, description = ?, entitytype = ?, ddl = ?, extendattribute = ?";
		sqltext += " WHERE entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)EntityRecord.get("EntityName"));
			s.setString(2, (String)EntityRecord.get("SecondName"));
			s.setString(3, (String)EntityRecord.get("Description"));
			s.setString(4, (String)EntityRecord.get("EntityType"));
			s.setString(5, (String)EntityRecord.get("Ddl"));
			s.setString(6, (String)EntityRecord.get("ExtendAttribute"));
			s.setString(7, uid);
			s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}		
	}
	
	/**
	 * Removes at most the rows carrying this entityuuid and returns their count.
	 */
	public int deleteByEntityUid(Connection con, String entityUid)  throws SQLException {
		String sqltext = "DELETE FROM metaman.metaentity WHERE entityuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, entityUid);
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
	 * Removes every entity belonging to the instance in one statement. Example: an instance with
	 * 12 entities returns 12, and an unknown instance returns 0.
	 */
	public int deleteByInstanceUid(Connection con, String instanceUid)  throws SQLException {
		String sqltext = "DELETE FROM metaman.metaentity WHERE instanceuuid = ?";
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, instanceUid);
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
	 * Despite the plural name, it fills a single map for one entity uuid.
	 */
	public void getRecordsByME(Connection con, String meUid, Map<String,Object> entityRecord) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE entityuuid = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, entityRecord, meUid);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * Entity names are looked up within one instance, so the same name under another instanceuuid
	 * is never returned. The result goes into one map.
	 */
	public void getRecordsByMIAndMEName(Connection con, String miUid, String meName, Map<String,Object> entityRecord) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE InstanceUuid = ? And entityname = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, entityRecord, miUid, meName);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	public void getRecordsByMI(Connection con, String miUid, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		// Ordered by EntityName so the list of an instance's entities is alphabetical.
		sqltext += " WHERE InstanceUuid = ? ORDER BY EntityName";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, miUid);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * Filters on the exact entitytype string. No ORDER BY is added, so the row order is left to
	 * the database.
	 */
	public void getRecordsByMIAndType(Connection con, String miUid, String entityType, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaEntity", COLUMN_NAMES);
		sqltext += " WHERE InstanceUuid = ? And entitytype = ?";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, miUid, entityType);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * The name check is scoped to instanceUid. The same entityname in a different instance does
	 * not count as existing.
	 */
	public boolean isNameExisting(Connection con, String name, String instanceUid) throws SQLException {
		String sqltext = "SELECT 1 FROM metaman.metaentity WHERE entityname = ? And instanceuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, name, instanceUid);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
	
	/**
	 * Checks by entityuuid across all instances, so a true result does not say which instance the
	 * entity is in.
	 */
	public boolean isUidExisting(Connection con, String uid) throws SQLException {
		String sqltext = "SELECT 1 FROM metaman.metaentity WHERE entityuuid = ?";
		String result = DBUtility.executeSystemFunction(con, sqltext, uid);
		if (result != null && result.endsWith("1"))
			return true;
		return false;
	}
	
}
