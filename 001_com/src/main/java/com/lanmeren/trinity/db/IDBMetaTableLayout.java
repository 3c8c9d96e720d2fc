package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Data access for MetaTableLayout; every method works on the Connection the caller passes in
 * rather than opening its own.
 */
public interface IDBMetaTableLayout {
  public static final String TABLE_NAME = "MetaTableLayout";
  
  /**
   * Positional twin of IDBMetatableLayoutHistory.COLUMN_NAMES minus Version; keep both lists in
   * step when adding a column.
   */
  public static final String[] COLUMN_NAMES = {"MetaTableUID", "LayoutName",
    "Description", "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength",
    "MaxLength", "Nullable", "Scale", "FixedLength", "XMLData"};
  
  /**
   * 
   * @param conn
   * @param infoList  vector  --> { key0 = metatableuid, key1 = dbtype, 
   *                                key2 = tablelayout xml, key3 = layoutseq, 
   *                                key4 = layouttype(m or d), key5 = keycol, 
   *                                key6 = activate }
   * @throws SQLException
   */
  public void insert(Connection conn, Vector<Map<String, Object>> infoList)
      throws SQLException;
  
  /**
   * Returns void, so rows can only come back through recordList.
   */
  public void getRecords(Connection conn, String metaTableUid, 
      Vector<Map<String, Object>> recordList) throws SQLException;

  public void delete(Connection conn, String metaTableUid)
      throws SQLException;
}
