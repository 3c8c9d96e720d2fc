/*
 * Extends the base system alert repository with a query for alerts filtered by their Dismiss flag.
 * The caller provides the connection and keeps ownership of it. StreamDBUtil builds the SELECT
 * text and runs it.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBSystemAlert;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBSystemAlert extends com.lanmeren.trinity.db.impl.DBSystemAlert implements IDBSystemAlert {

    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Get system alert records with given dismiss status
     * @param connection
     * @param dismiss
     * @return
     * @throws SQLException
     */
    @Override
    public List<Map<String, Object>> getRecordsByDismiss(Connection connection, char dismiss) throws SQLException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("SystemAlert", COLUMN_NAMES);
        // Results are ordered newest first by LogTime, and the char dismiss argument is bound to
        // the single placeholder.
        builder.append(" WHERE Dismiss = ? ORDER BY LogTime DESC;");
        return dbUtil.executeSELECT(connection, builder.toString(), dismiss);
    }

}
