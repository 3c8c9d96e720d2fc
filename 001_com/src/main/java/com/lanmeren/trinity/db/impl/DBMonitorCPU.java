package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBMonitorCPU;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the MonitorCPU table, on the caller's connection.
 */
public class DBMonitorCPU implements IDBMonitorCPU {

	/**
	 * The device's rows of one flag after lastTime up to currentTime, oldest first.
	 */
	@Override
	public void getRecordsByTime(Connection con, Vector<Map<String, Object>> records, String deviceUid, Date lastTime,
			Date currentTime, int flag) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES)
				+ " WHERE DeviceUID = ? AND Time > ? AND Time <= ? AND Flag = ? ORDER BY Time";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, deviceUid, new Timestamp(lastTime.getTime()),
				new Timestamp(currentTime.getTime()), String.valueOf(flag));
	}
}
