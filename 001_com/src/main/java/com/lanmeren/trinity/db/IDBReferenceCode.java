/*
 * Declares a read-only lookup for reference codes: a table name, three column names and one read
 * by reference object.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBReferenceCode
{
 public static final String TABLE_NAME = "ReferenceCode";
 public static final String[] COLUMN_NAMES = new String[]{"ReferenceObject",
                                                          "ReferenceCode",
                                                          "ReferenceValue"};
 /**
  * Only method here; fills the caller's Vector for the given reference object and offers no write.
  */
 public void getRecords(Connection connection, String referenceObject, Vector<Map<String, Object>> vector) throws SQLException;
 
}
