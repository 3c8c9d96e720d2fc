package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Adds operations keyed by both Bus entity UID and variable name to the inherited
 * com.lanmeren.trinity.db.IDBBusEntityVariable. Each method uses the caller's Connection.
 */
public interface IDBBusEntityVariable extends com.lanmeren.trinity.db.IDBBusEntityVariable {
    /**
     * Delete a variable with a given Bus entity UID and variable name.
     * 
     * @param connection
     * @param busEntityUID
     * @param variableName
     * @return
     * @throws SQLException
     */
    public int deleteByEntityUidAndVarName(Connection connection, String busEntityUID, String variableName) throws SQLException;
    
    /**
     * Obtain a variable by Bus entity UID and variable name.
     * 
     * @param connection
     * @param busEntityUID
     * @param variableName
     * @param record
     * @throws SQLException
     */
    public void getRecordByEntityUIDAndVariableName(Connection connection, String busEntityUID, String variableName, Map<String, Object> record) throws SQLException;
    
    /**
     * Determine whether a variable with the supplied name already exists
     * for the supplied Bus Entity.
     * 
     * @param connection
     * @param busEntityUID
     * @param variableName
     * @return
     * @throws SQLException
     */
    public boolean isNameExisting(Connection connection, String busEntityUID, String variableName) throws SQLException;
    
}
