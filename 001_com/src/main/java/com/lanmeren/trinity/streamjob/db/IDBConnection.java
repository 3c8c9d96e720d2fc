/*
 * Gives read-only access to public.connection in the public schema: one record by uid, or a list
 * for a set of uids. Its column constant is named COLUMNS_NAMES, not COLUMN_NAMES.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBConnection {
    public static final String TABLE_NAME = "public.connection";
    public static final String[] COLUMNS_NAMES = new String[]{
            "connectionuid", "connectionname", "description", "connectiontype", "xmldata", "lastupdatetime"
    };

    public Map<String, Object> getRecord(Connection con, String connectionUid) throws SQLException;

    public List<Map<String, Object>> getRecords(Connection con, Set<String> connectionUid) throws SQLException;
}
