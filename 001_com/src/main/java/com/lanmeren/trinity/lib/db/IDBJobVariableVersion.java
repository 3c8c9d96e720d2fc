/*
 * Defines the JDBC operations on the JobVariableVersion table, keyed by the JobVersionUID column
 * that IDBJobVersion.COLUMN_NAMES also lists; every method runs on a Connection that the caller
 * supplies.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Job Variable Version table interface.
 *
 */
public interface IDBJobVariableVersion {

    public static final String TABLE_NAME = "JobVariableVersion";
    public static final String[] COLUMN_NAMES = {
        "JobVersionUID", "JobUID", "VariableName", "VariableValue"
    };

    public int insert(Connection con, Map<String, Object> map) throws SQLException;

    /**
     * Batch form of insert: one JobVersionUID argument plus a vector of row maps, unlike the
     * single-map overload above.
     */
    public int insert(Connection con, String JobVersionUID, Vector<Map<String, Object>> vector) throws SQLException;

    public void getRecord(Connection con, String JobVersionUID, Vector<Map<String, Object>> vector) throws SQLException;

    public void deleteByJobVersionUid(Connection con, String jobVersionUID) throws SQLException;

}
