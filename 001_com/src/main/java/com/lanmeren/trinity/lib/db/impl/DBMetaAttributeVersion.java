/*
 * Stores attribute rows per entity and version in metaman.metaattributeversion, with the same
 * column-position binding as the current-attribute table. insert writes one row and deleteByME
 * clears every version of an entity. getRecords reads all versions, and
 * getRecordsByEntityUidAndVersion reads just one. Every method uses the caller's Connection and
 * neither commits nor closes it.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaAttributeVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaAttributeVersion implements IDBMetaAttributeVersion {

	/**
	 * Values are bound in COLUMN_NAMES order. Positions 2, 3, 11, 12 and 14 go through setInt, so
	 * those entries must be non-null Integers; null fails on unboxing before anything is executed.
	 * Returns the update count.
	 */
	public int insert(Connection con, Map<String,Object> attributeRecord) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("metaman.metaattributeversion", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)attributeRecord.get(COLUMN_NAMES[0]));
			s.setInt(2, (Integer)attributeRecord.get(COLUMN_NAMES[1]));
			s.setInt(3, (Integer)attributeRecord.get(COLUMN_NAMES[2]));
			s.setString(4, (String)attributeRecord.get(COLUMN_NAMES[3]));
			s.setString(5, (String)attributeRecord.get(COLUMN_NAMES[4]));
			s.setString(6, (String)attributeRecord.get(COLUMN_NAMES[5]));
			s.setString(7, (String)attributeRecord.get(COLUMN_NAMES[6]));
			s.setString(8, (String)attributeRecord.get(COLUMN_NAMES[7]));
			s.setString(9, (String)attributeRecord.get(COLUMN_NAMES[8]));
			s.setString(10, (String)attributeRecord.get(COLUMN_NAMES[9]));
			s.setInt(11, (Integer)attributeRecord.get(COLUMN_NAMES[10]));
			s.setInt(12, (Integer)attributeRecord.get(COLUMN_NAMES[11]));
			s.setString(13, (String)attributeRecord.get(COLUMN_NAMES[12]));
			s.setInt(14, (Integer)attributeRecord.get(COLUMN_NAMES[13]));
			s.setString(15, (String)attributeRecord.get(COLUMN_NAMES[14]));
			s.setString(16, (String)attributeRecord.get(COLUMN_NAMES[15]));
			s.setString(17, (String)attributeRecord.get(COLUMN_NAMES[16]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// Swallowing close errors keeps a successful update count, or the original
			// SQLException, from being replaced.
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}		
	}
	
	/**
	 * Deletes the rows of every version of the entity at once and returns the count, which is zero
	 * if the entity had none.
	 */
	public int deleteByME(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM metaman.metaattributeversion WHERE entityuuid = ?";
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
	
	public void getRecords(Connection con, String meUid, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.metaattributeversion", COLUMN_NAMES);
		// Only Sequence orders the rows, so rows of different versions that share a Sequence value
		// end up next to each other.
		sqltext += " WHERE EntityUuid = ? ORDER BY Sequence";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, meUid);
		} catch (SQLException e) {
			throw e;
		}		
	}
	
	/**
	 * Adding version to the filter limits the rows to that single version. Example: entity E with
	 * versions 1 and 2 and version = 2 yields only the version-2 rows, ordered by Sequence.
	 */
	public void getRecordsByEntityUidAndVersion(Connection con, String meUid, Integer version, Vector<Map<String,Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement("metaman.metaattributeversion", COLUMN_NAMES);
		sqltext += " WHERE EntityUuid = ? And version = ? ORDER BY Sequence";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, meUid, version);
		} catch (SQLException e) {
			throw e;
		}		
	}
}
