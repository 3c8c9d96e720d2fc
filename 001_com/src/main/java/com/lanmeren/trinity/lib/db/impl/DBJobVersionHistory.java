/*
 * Lists the newest checkin of each job inside a time window. A subquery keeps, for each jobuid,
 * only the row with the highest versionid. The checkintime of that row is then bounded from
 * sDateTime up to eDateTime, and results are ordered by checkintime. The superclass is written
 * fully qualified because it has the same simple name as this class.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBJobVersionHistory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import org.springframework.stereotype.Repository;

@Repository
public class DBJobVersionHistory extends com.lanmeren.trinity.db.impl.DBJobVersionHistory implements IDBJobVersionHistory {
	
	public void getRecordsByCheckinTime(Connection con, String sDateTime, String eDateTime, Vector<Map<String,Object>> records) throws SQLException {
		final String[] _columns = {"jobuid", "checkintime"};
		String sqltext = "select jvh1.jobuid as jobuid, jvh1.checkintime as checkintime";

		// only the latest version of each job
		sqltext += " from jobversionhistory as jvh1 where jvh1.versionid = (select Max(jvh2.versionid) from jobversionhistory as jvh2 where jvh2.jobuid = jvh1.jobuid)";
		// Example: a job with versions 1 to 3 is judged only by version 3, so it is left out if
		// version 3 precedes sDateTime, even when version 2 fell in range.
		sqltext += " And jvh1.checkintime >= ?";
		// An eDateTime of "Infinity", ignoring surrounding spaces, drops the upper bound. The same
		// test must be used at the call below so the placeholder count matches the bound values.
		if (!eDateTime.trim().equals("Infinity"))
			sqltext += " And jvh1.checkintime <= ?";		
		sqltext += " order by jvh1.checkintime";
		
		try {
			if (!eDateTime.trim().equals(("Infinity")))
				DBUtility.executeSELECT(con, sqltext, _columns, records, sDateTime, eDateTime);
			else
				DBUtility.executeSELECT(con, sqltext, _columns, records, sDateTime);
			
		} catch (SQLException e) {
			throw e;
		}
	}		
}
