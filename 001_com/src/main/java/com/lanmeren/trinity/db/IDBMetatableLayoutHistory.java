package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * History copy of the layout table, with a version number per row.
 */
public interface IDBMetatableLayoutHistory {
  public static final String TABLE_NAME = "MetaTableLayoutHistory";
  
  /**
   * Same as IDBMetaTableLayout.COLUMN_NAMES with Version inserted at index 1, so every later index
   * shifts by one: LayoutName is index 1 there and index 2 here.
   */
  public static final String[] COLUMN_NAMES = {"MetaTableUID", "Version", "LayoutName",
    "Description", "LayoutSeq", "LayoutType", "DBType", "KeyCol", "MinLength",
    "MaxLength", "Nullable", "Scale", "FixedLength", "XMLData"};
  
  /**
   * 
   * @param conn
   * @param version
   * @param record  vector  --> {key0 = MetaTableUID, key1 = LayoutName, key2 = Description,
                                 key3 = LayoutSeq, key4 = LayoutType, key5 = DBType,
                                 key6 = KeyCol, key7 = MinLength, key8 = MaxLength,
                                 key9 = Nullable, key10 = Scale, key11 = FixedLength,
                                 key12 = XMLData }
   * @throws SQLException
   */
  public void insertVersion(Connection conn, int version, Vector<Map<String, Object>> record)
      throws SQLException;
  
  /**
   * Takes version as a String, while insertVersion takes an int, e.g. 3 versus "3".
   */
  public void getRecordsByVersion(Connection conn, String metaTableUid, String version, 
      Vector<Map<String, Object>> recordList) throws SQLException;
}
