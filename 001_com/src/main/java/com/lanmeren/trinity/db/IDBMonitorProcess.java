/*
 * Declares read access to the MonitorProcess table, with one query that fills a caller-supplied
 * Vector of Maps for a device between lastTime and currentTime.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public interface IDBMonitorProcess {
  public static final String TABLE_NAME = "MonitorProcess";
  
  public static final String[] COLUMN_NAMES = {"UID",
    "DeviceUID",
    "ProcessID",
    "StartTime",
    "State",
    "ProcessName",
    "ParentID",
    "MinRss",
    "MaxRss",
    "AvgRss",
    "Time",
    "StepID",
    "Flag"};
  
  /**
   * Unlike the CPU, disk and memory lookups, this one takes no flag argument, even though Flag is
   * among the column names.
   */
  public void getRecordsByTime(Connection conn, Vector<Map<String, Object>> recordList,
      String deviceUid, Date lastTime, Date currentTime)
      throws SQLException;
}
