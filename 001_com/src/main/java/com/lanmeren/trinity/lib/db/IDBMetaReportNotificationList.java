/*
 * Inserts, updates, deletes, lists and checks rows of the metareportnotificationlist table by
 * destination uid; inserts take a map and list reads fill a caller vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaReportNotificationList table interface.
 */
public interface IDBMetaReportNotificationList {

    public static final String TABLE_NAME = "metareportnotificationlist";
    public static final String[] COLUMN_NAMES = {
            "destinationuid", "destinationtype", "Activate"
    };

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    /**
     * Takes the two values directly instead of a map, so the Activate column is not among its
     * arguments.
     */
    public int update(Connection con, String destinationUid,String destinationType) throws SQLException;

    public int delete(Connection con, String destinationUid) throws SQLException;

    public void getRecords(Connection con, Vector<Map<String, Object>> vec) throws SQLException;

    public boolean isUidExisting(Connection con, String destinationUid) throws SQLException;

}
