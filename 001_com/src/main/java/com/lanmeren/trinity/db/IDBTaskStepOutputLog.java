/*
 * Declares a single query that returns output log content as a String for one taskStepLogUid,
 * using the caller's Connection.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBTaskStepOutputLog {
    public static final String TABLE_NAME = "TaskStepOutputLog";
    
    public String getOutputLogContent(Connection sqlcon, String taskStepLogUid) throws SQLException;
}
