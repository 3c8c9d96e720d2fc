/*
 * Declares only the three column names for system log records, with no table name and no methods.
 */
package com.lanmeren.trinity.db;

public interface IDBSystemLog
{
 public static final String[] COLUMN_NAMES = new String[]{"LogUID",
                                                          "LogDateTime",
                                                          "XMLData"};
}
