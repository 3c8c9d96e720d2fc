/*
 * Defines the database access contract that repository code calls: connection setup from a
 * parameter map, connection state, queries that return a ResultSet or fill collections, updates,
 * batches and blob storage. Default methods offer alternative names that forward to the abstract
 * operations, and one default runs a two-value prepared update directly on getConnection.
 */
package com.lanmeren.jcs.server.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface JDBCAccess
{
  /**
   * Keys expected in the map given to setConnectionParams; DataStoreThread and
   * JDBCConnectionFactory fill DRIVERNAME, DBURL, USERNAME and PASSWORD using the same literal
   * strings.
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
   * DataStoreThread retries until this returns true and calls closeConnection after each cycle.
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
   * Used with a statement that holds one placeholder bound to the given timestamp, such as DELETE
   * FROM primaryjcsqueue WHERE stamp <= ?.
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

  // The names other callers use for the operations above.
  public default ResultSet b(String sql) {
    return executeQuery(sql);
  }

  public default boolean f() {
    return isConnected();
  }

  public default Connection i() {
    return getConnection();
  }

  public default boolean isAvailable() {
    return isConnected();
  }

  public default boolean disconnect() {
    return closeConnection();
  }

  public default void queryToVector(String sql, String[] fieldNames, Vector result) {
    queryIntoVector(sql, fieldNames, result);
  }

  public default boolean executeBlobUpdate(String sql, byte[] data, String key) {
    return storeBlob(sql, data, key);
  }

  /**
   * Both list-taking aliases forward to executeBatch, so they behave the same way.
   */
  public default boolean executeUpdateWithParams(String sql, List params) {
    return executeBatch(sql, params);
  }

  public default boolean executeParameterized(String sql, List<Object> params) {
    return executeBatch(sql, params);
  }

  /**
   * Runs the statement with the two values bound in order; the number of rows changed, -1 on an
   * error or without a connection.
   */
  public default int executePreparedUpdate(String sql, String value1, String value2) {
    Connection connection = getConnection();
    if (connection == null) {
      return -1;
    }
    // Values are bound as strings to the first two placeholders. Try-with-resources closes the
    // statement, while the connection stays open for its owner. Example: UPDATE t SET a = ? WHERE
    // b = ? with value1 x and value2 y sets a to x where b is y.
    try (java.sql.PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setString(1, value1);
      ps.setString(2, value2);
      return ps.executeUpdate();
    } catch (java.sql.SQLException e) {
      com.lanmeren.jcs.server.log.JCSLog.error(JDBCAccess.class, e);
      return -1;
    }
  }
}
