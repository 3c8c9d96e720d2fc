package com.lanmeren.jcs.server.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One database connection per instance. DataStoreThread opens it with ensureConnection and closes
 * it once per cycle.
 */
public interface JDBCAccess
{
  /**
   * Keys for setConnectionParams. The shown callers fill every key except CATALOG.
   */
  public static final String driverNameKey = "DRIVERNAME";
  public static final String dbUrlKey = "DBURL";
  public static final String catalogKey = "CATALOG";
  public static final String usernameKey = "USERNAME";
  public static final String passwordKey = "PASSWORD";

  public abstract String getDriverName();

  public abstract void setDataSourceName(String name);

  public abstract void setConnectionParams(HashMap params);

  public abstract String getDbUrl();

  public abstract String getCatalog();

  public abstract String getUsername();

  public abstract String getPassword();

  public abstract boolean isConnected();

  /**
   * DataStoreThread passes false and loops until this returns true.
   */
  public abstract boolean ensureConnection(boolean flag);

  public abstract boolean closeConnection();

  public abstract boolean isValid();

  public abstract Connection getConnection();

  public abstract ResultSet executeQuery(String sql);

  public abstract ResultSet executeQueryWithParam(String sql, String param);

  public abstract ResultSet executeQueryWithParams(String sql, List params);

  public abstract void queryIntoVector(String sql, String[] fieldNames, Vector result);

  public abstract void queryIntoList(String sql, String[] fieldNames, List result);

  public abstract boolean executeUpdate(String sql);

  public abstract boolean executeWithCommit(String sql, boolean autocommit);

  public abstract boolean insertFiveFields(String sql, String f1, String f2, String f3, String f4);

  public abstract boolean executeBatch(String sql, List params);
  
  /**
   * sql must have one placeholder, bound to stamp. Callers pass "stamp <= ?" deletes.
   */
  public abstract boolean deleteBefore(String sql, Timestamp stamp);

  public abstract int executeUpdateCount(String sql);

  public abstract int executeInsertReturningKey(String sql, String keyColumn, String keyTable);

  public abstract boolean storeBlob(String sql, byte[] data, String blobTable);

  public abstract boolean updateField(String tableName, String fieldName);

  public abstract boolean insertRow(String tableName, String col1, String col2, String col3);

  public abstract boolean insertRowWithFlags(String sql, String optionStr, int optionInt1, int optionInt2, int optionInt3, String optionStr2);

  public abstract Map queryMap(String sql);

  public abstract String getHost();
  
  public abstract String getSchema();
}
