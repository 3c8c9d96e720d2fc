/*
 * Works on the monitorconfig table keyed by UID: insert, update, delete, single-row read,
 * existence check, and a read of rows selected by a resource-monitor flag.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMonitorConfig {
    public static final String TABLE_NAME = "monitorconfig";
    public static final String[] COLUMN_NAMES = {
            "uid","resourcemonitor","processmonitor","xml"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    public int update(Connection con, String UID, Map<String, Object> map) throws SQLException;

    public int delete(Connection con, String UID) throws SQLException;

    public void getRecord(Connection con, String UID, Map<String, Object> map) throws SQLException;

    public boolean isUidExisting(Connection con, String UID) throws SQLException;

    /**
     * The flag is a boxed Boolean, so null is a possible argument.
     */
    public void getRecordByResourceMonitor(Connection con, Boolean isResourceMonitor, Vector<Map<String, Object>> vector) throws SQLException;

}
