/*
 * Declares read access to the MonitorCPU table: its one query fills a caller-supplied Vector of
 * Maps for one device between lastTime and currentTime, narrowed by an int flag, over a
 * caller-owned Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public interface IDBMonitorCPU {
  public static final String TABLE_NAME = "MonitorCPU";
  
  public static final String[] COLUMN_NAMES = {"CpuUID",
    "DeviceUID",
    "CpuName",
    "MinUsed",
    "MaxUsed",
    "AvgUsed",
    "Time",
    "Flag"};
  
  public void getRecordsByTime(Connection conn, Vector<Map<String, Object>> recordList,
      String deviceUid, Date lastTime, Date currentTime, int flag)
      throws SQLException;
}
