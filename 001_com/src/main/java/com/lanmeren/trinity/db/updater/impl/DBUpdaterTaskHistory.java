/*
 * Appends a record to updateman.updatertaskhistory. insert binds the ten map values in
 * COLUMN_NAMES order on the caller's connection: positions 8 and 9 as Timestamps and the rest as
 * Strings. It returns the update count and closes its statement in finally, reporting a failed
 * close through ErrorReport instead of throwing it.
 */
package com.lanmeren.trinity.db.updater.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.updater.IDBUpdaterTaskHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

public class DBUpdaterTaskHistory implements IDBUpdaterTaskHistory {

	/**
	 * A map value of the wrong type fails its cast with ClassCastException before executeUpdate
	 * runs. The connection is neither committed nor closed here.
	 */
	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getINSERTStatement("updateman.updatertaskhistory", COLUMN_NAMES);
		PreparedStatement s = null;
		int ret;

		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setTimestamp(8, (Timestamp) record.get(COLUMN_NAMES[7]));
			s.setTimestamp(9, (Timestamp) record.get(COLUMN_NAMES[8]));
			s.setString(10, (String) record.get(COLUMN_NAMES[9]));
			ret = s.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException sqlex) {
					ErrorReport.report(sqlex, "close resource failed.");
				}
			}
		}

		return ret;
	}

}
