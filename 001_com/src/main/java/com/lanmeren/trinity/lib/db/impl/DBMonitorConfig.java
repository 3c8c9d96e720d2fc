/*
 * Inserts, updates, deletes and looks up monitorconfig rows keyed by uid. Each write method
 * prepares a statement, binds its values by position and returns the affected-row count. It closes
 * the statement in a finally block, rethrowing any SQLException but ignoring failures on close.
 * The read methods delegate to DBUtility, which fills a caller-supplied map or vector instead of
 * returning results.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMonitorConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBMonitorConfig implements IDBMonitorConfig {

  @Override
  public int insert(Connection con, Map<String, Object> record) throws SQLException {
    String sqltext = DBUtility.getINSERTStatement("monitorconfig", COLUMN_NAMES);
    PreparedStatement s = null;
    try {
      s = con.prepareStatement(sqltext);
      s.setString(1, (String) record.get(COLUMN_NAMES[0]));
      s.setBoolean(2, (Boolean) record.get(COLUMN_NAMES[1]));
      s.setBoolean(3, (Boolean) record.get(COLUMN_NAMES[2]));
      s.setString(4, (String) record.get(COLUMN_NAMES[3]));
      int ret = s.executeUpdate();
      return ret;
    } catch (SQLException e) {
      throw e;
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
        }
      }
    }
  }

  @Override
  public int update(Connection con, String uid, Map<String, Object> record) throws SQLException {
    // The record is read through literal column names rather than COLUMN_NAMES. The uid argument
    // is bound last as the WHERE value, so any uid entry in the record is ignored.
    String sqltext = "UPDATE monitorconfig SET resourcemonitor = ?, processmonitor = ?, xml = ? WHERE uid = ?";
    PreparedStatement s = null;
    try {
      s = con.prepareStatement(sqltext);
      s.setBoolean(1, (Boolean) record.get("resourcemonitor"));
      s.setBoolean(2, (Boolean) record.get("processmonitor"));
      s.setString(3, (String) record.get("xml"));
      s.setString(4, uid);
      int ret = s.executeUpdate();
      return ret;
    } catch (SQLException e) {
      throw e;
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
        }
      }
    }
  }

  @Override
  public int delete(Connection con, String uid) throws SQLException {
    String sqltext = "DELETE FROM monitorconfig WHERE uid = ?";
    PreparedStatement s = null;
    try {
      s = con.prepareStatement(sqltext);
      s.setString(1, uid);
      int ret = s.executeUpdate();
      return ret;
    } catch (SQLException e) {
      throw e;
    } finally {
      if (s != null) {
        try {
          s.close();
        } catch (SQLException e) {
        }
      }
    }
  }

  @Override
  public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
    // Table: "monitorconfig"
    String sqltext = DBUtility.getSELECTStatement("monitorconfig", COLUMN_NAMES);
    // Condition: "uid = uid"
    sqltext += " WHERE uid = ?";
    try {
      // The matching row's columns are written into the caller's record map.
      DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
    } catch (SQLException e) {
      throw e;
    }
  }

  @Override
  public boolean isUidExisting(Connection con, String uid) throws SQLException {
    String sqltext = "SELECT 1 FROM monitorconfig WHERE uid = ?";
    String result = DBUtility.executeSystemFunction(con, sqltext, uid);
    // A match needs a non-null result that ends in "1"; every other result, including null, gives
    // false.
    if (result != null && result.endsWith("1")) {
      return true;
    }
    return false;
  }
  
  @Override
  public void getRecordByResourceMonitor(Connection con, Boolean isResourceMonitorEnable, Vector<Map<String, Object>> records) throws SQLException {
    String sqltext = DBUtility.getSELECTStatement("monitorconfig", COLUMN_NAMES);
    // The flag is put into the SQL text by string conversion rather than bound as a parameter, so
    // true yields "WHERE resourcemonitor = true".
    sqltext += " WHERE resourcemonitor = " + isResourceMonitorEnable;
    try {
      DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
    } catch (SQLException e) {
      throw e;
    }
  }

}
