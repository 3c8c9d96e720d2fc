/*
 * Declares one read of the OPMode table (LastUpdateTime, OPMode, Status); getRecord takes no key
 * and fills the caller's Map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBOPMode {
  public static final String TABLE_NAME = "OPMode";
  
  public static final String[] COLUMN_NAMES = {"LastUpdateTime", "OPMode", "Status"};
  
  public void getRecord(Connection conn, Map<String, Object> record)
      throws SQLException;
}
