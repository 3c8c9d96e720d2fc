/*
 * Declares access to a queue of pending changes, each naming a target table, uid and operation
 * under a sequence number. Callers pass their own Connection, read the queue, then delete entries
 * by sequence or by target.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Sync queue DB interface
 */
public interface IDBSyncQueue {
    public static final String TABLE_NAME = "SyncQueue";
    public static final String[] COLUMN_NAMES =
            {"seq", "targettable", "targetuid", "targetop", "lastupdatetime"};

    /**
     * Returns nothing, so the caller passes the Vector that is to receive the queue rows.
     */
    public void getRecords(Connection connection, Vector<Map<String, Object>> entries) throws SQLException;

    public int delete(Connection connection, Integer seq) throws SQLException;

    public int deleteByTargetTableAndTargetUID(Connection connection, String table, String uid) throws SQLException;
}
