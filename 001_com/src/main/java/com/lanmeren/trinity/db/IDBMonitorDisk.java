/*
 * Declares read access to the MonitorDisk table in two calls that fit together. getFileSystemByUid
 * returns the file system names for a device as a List. getRecordsByTime then takes one such file
 * system, rather than a device uid, with a time window and a flag, and fills a caller-supplied
 * Vector of Maps.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBMonitorDisk {

  public static final String TABLE_NAME = "MonitorDisk";
  
  public static final String[] COLUMN_NAMES = {"DiskUID",
    "DeviceUID",
    "FileSystem",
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
    "Type",
    "Time",
    "Flag"};
  
  public List<String> getFileSystemByUid(Connection conn, String deviceUid) throws SQLException ;
  
  /**
   * The window runs from last_time to time, and the lookup is by fileSystem, so a caller holding
   * only a device uid must resolve file systems first.
   */
  public void getRecordsByTime(Connection conn, Vector<Map<String, Object>> recordList,
      String fileSystem, Date last_time, Date time, int flag)
      throws SQLException;
}
