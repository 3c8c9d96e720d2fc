/*
 * Declares read access to the MonitorMem table, whose columns hold the minimum, maximum and
 * average of used, available and used-percent values. getRecordsByTime fills a caller-supplied
 * Vector of Maps for one device between lastTime and currentTime, filtered by flag.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public interface IDBMonitorMemory {
  public static final String TABLE_NAME = "MonitorMem";
  
  public static final String[] COLUMN_NAMES = {"MemUID",
    "DeviceUID",
    "Size",
    "MinUsed",
    "MaxUsed",
    "AvgUsed",
    "MinAvail",
    "MaxAvail",
    "AvgAvail",
    "MinUsedPercent",
    "MaxUsedPercent",
    "AvgUsedPercent",
    "Time",
    "Flag"};
  
  public void getRecordsByTime(Connection conn, Vector<Map<String, Object>> recordList,
      String deviceUid, Date lastTime, Date currentTime, int flag)
      throws SQLException;
}
