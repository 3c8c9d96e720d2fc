/*
 * Reads the MonitorDisk table for the monitoring screens. One query lists the distinct file
 * systems a device has reported, and the other fetches one file system's rows of a given flag
 * inside a time window. Both run on the connection the caller passes in.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBMonitorDisk;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the MonitorDisk table, on the caller's connection.
 */
public class DBMonitorDisk implements IDBMonitorDisk {

	/**
	 * Each file system name comes back once, in the order of the database's ORDER BY. A device
	 * with no rows gives an empty list, not null.
	 */
	@Override
	public List<String> getFileSystemByUid(Connection con, String deviceUid) throws SQLException {
		Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
		DBUtility.executeSELECT(con, "SELECT DISTINCT FileSystem FROM MonitorDisk WHERE DeviceUID = ? ORDER BY FileSystem",
				new String[] { "FileSystem" }, records, deviceUid);
		List<String> fileSystems = new ArrayList<String>();
		// Each record is read by the "FileSystem" key, the one column name handed to
		// executeSELECT.
		for (Map<String, Object> record : records)
			fileSystems.add((String) record.get("FileSystem"));
		return fileSystems;
	}

	/**
	 * The file system's rows of one flag after lastTime up to time, oldest first.
	 */
	@Override
	public void getRecordsByTime(Connection con, Vector<Map<String, Object>> records, String fileSystem, Date lastTime,
			Date time, int flag) throws SQLException {
		// The window is half-open: a row at exactly lastTime is skipped and one at exactly time is
		// kept. So a second call that uses the previous time as its lastTime returns no row twice.
		// Flag is bound as text, e.g. flag 1 as "1".
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES)
				+ " WHERE FileSystem = ? AND Time > ? AND Time <= ? AND Flag = ? ORDER BY Time";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, fileSystem, new Timestamp(lastTime.getTime()),
				new Timestamp(time.getTime()), String.valueOf(flag));
	}
}
