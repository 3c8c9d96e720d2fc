/*
 * Inserts, updates, deletes, reads one row and checks uid existence on the MetatableSchedule
 * table, whose columns include a cron expression and a job group.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBMetatableSchedule {

    public static final String TABLE_NAME = "MetatableSchedule";

    public static final String[] COLUMN_NAMES = {
        "metatableuid", "jobname", "description", "activate", "jobgroup",
        "cronexpression", "jobtype", "xmldata"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;
    /**
     * Takes no separate key, so the row to update must be named inside the map.
     */
    public int update(Connection con, Map<String, Object> map) throws SQLException;
    public int delete(Connection con, String MetaTableUid) throws SQLException;

    public void getRecord(Connection con, String key, Map<String, Object> map) throws SQLException;
    public boolean isUidExisting(Connection con, String Uid) throws SQLException;
}
