package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Shares its simple name with the parent interface in com.lanmeren.trinity.db.
 */
public interface IDBSystemAlert extends com.lanmeren.trinity.db.IDBSystemAlert{
    /**
     * The dismiss flag is passed as a single char.
     */
    public List<Map<String, Object>> getRecordsByDismiss(Connection connection, char dismissValue) throws SQLException;
}
