/*
 * Overrides the update of a MutexJob row, binding four record values into a statement generated by
 * DBUtility. It reports a close failure through ErrorReport instead of throwing it.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.lib.db.IDBMutexJob;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class DBMutexJob 
		extends com.lanmeren.trinity.db.impl.DBMutexJob 
		implements IDBMutexJob {

	@Override
	public void update(Connection con, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getUPDATEStatement("MutexJob", COLUMN_NAMES, 2);
		// The statement is prepared before the try, so a failure here throws without reaching the
		// finally block. Values bind in the order Activate, MajorJob, MutexUID, JobUID, so the
		// generated statement must use that placeholder order.
		PreparedStatement s = con.prepareStatement(sqltext);
		try {
			s.setString(1, (String)record.get("Activate"));
			s.setString(2, (String)record.get("MajorJob"));
			s.setString(3, (String)record.get("MutexUID"));
			s.setString(4, (String)record.get("JobUID"));
			s.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e2) {
					ErrorReport.report(e2, "close resource failed.");
				}
			}
		}
	}
}
