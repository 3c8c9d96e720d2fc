/*
 * Reads and writes metaman.MetaAttribute rows that belong to one entity uuid. insert binds a map's
 * values by their position in COLUMN_NAMES. deleteByME removes every attribute of an entity, and
 * getRecords reads them back ordered by Sequence. No method commits or closes the caller's
 * Connection.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaAttribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMetaAttribute implements IDBMetaAttribute {

	/**
	 * Placeholders follow the COLUMN_NAMES order. Positions 2, 10, 11 and 13 are bound as ints, so
	 * those map values must be Integer. A missing one throws NullPointerException on unboxing, and
	 * a value of the wrong type throws ClassCastException. Returns the update count.
	 */
	public int insert(Connection con, Map<String,Object> attributeRecord) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("metaman.MetaAttribute", COLUMN_NAMES);
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String)attributeRecord.get(COLUMN_NAMES[0]));
			s.setInt(2, (Integer)attributeRecord.get(COLUMN_NAMES[1]));
			s.setString(3, (String)attributeRecord.get(COLUMN_NAMES[2]));
			s.setString(4, (String)attributeRecord.get(COLUMN_NAMES[3]));
			s.setString(5, (String)attributeRecord.get(COLUMN_NAMES[4]));
			s.setString(6, (String)attributeRecord.get(COLUMN_NAMES[5]));
			s.setString(7, (String)attributeRecord.get(COLUMN_NAMES[6]));
			s.setString(8, (String)attributeRecord.get(COLUMN_NAMES[7]));
			s.setString(9, (String)attributeRecord.get(COLUMN_NAMES[8]));
			s.setInt(10, (Integer)attributeRecord.get(COLUMN_NAMES[9]));
			s.setInt(11, (Integer)attributeRecord.get(COLUMN_NAMES[10]));
			s.setString(12, (String)attributeRecord.get(COLUMN_NAMES[11]));
			s.setInt(13, (Integer)attributeRecord.get(COLUMN_NAMES[12]));
			s.setString(14, (String)attributeRecord.get(COLUMN_NAMES[13]));
			s.setString(15, (String)attributeRecord.get(COLUMN_NAMES[14]));
			s.setString(16, (String)attributeRecord.get(COLUMN_NAMES[15]));
			s.setString(17, (String)attributeRecord.get(COLUMN_NAMES[16]));
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			// A failure while closing is ignored so it cannot replace the statement's result or
			// the exception already being thrown.
			if (s != null)
				try { s.close(); } catch (SQLException e) {}
		}
	}
	
	/**
	 * Removes all attributes of the entity in one statement and returns how many rows went, which
	 * is zero when none matched.
	 */
	public int deleteByME(Connection con, String uid) throws SQLException {
		String sqltext = "DELETE FROM metaman.metaattribute WHERE entityuuid = ?";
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
		String sqltext = DBUtility.getSELECTStatement("metaman.MetaAttribute", COLUMN_NAMES);
		// Ordering by Sequence hands callers the attributes in their stored order.
		sqltext += " WHERE EntityUuid = ? ORDER BY Sequence";
		
		try {
			DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, meUid);
		} catch (SQLException e) {
			throw e;
		}
	}
}
