/*
 * Adds lookup, deletion and an existence check for business-entity variables by name, on top of
 * the inherited BusEntityVariable data access. Each of these is keyed by the pair of entity UID
 * and variable name. All three run on the caller's Connection and leave it open.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBBusEntityVariable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Class DBBusEntityVariable.
 * Implementation of {@link IDBBusEntityVariable}.
 */
@Repository
public class DBBusEntityVariable extends
        com.lanmeren.trinity.db.impl.DBBusEntityVariable implements
        IDBBusEntityVariable {

    /**
     * @see IDBBusEntityVariable#deleteByEntityUidAndVarName(Connection, String,
     *      String)
     */
    @Override
    public int deleteByEntityUidAndVarName(Connection con, String uid,
            String name) throws SQLException {
        // Entity and name are matched together, so a variable name shared by two entities is
        // removed only for uid. The return value is the number of affected rows.
        String sqltext = "DELETE FROM BusEntityVariable WHERE BusEntityUID = ? And VariableName = ?";
        PreparedStatement s = null;
        try {
            s = con.prepareStatement(sqltext);
            s.setString(1, uid);
            s.setString(2, name);
            int ret = s.executeUpdate();
            return ret;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * @see IDBBusEntityVariable#getRecordByEntityUIDAndVariableName(Connection,
     *      String, String, Map)
     */
    @Override
    public void getRecordByEntityUIDAndVariableName(Connection con,
            String uid, String varName, Map<String, Object> record)
            throws SQLException {
        // Builds the column list from COLUMN_NAMES and then appends a WHERE clause with two
        // placeholders, bound in order as uid and then varName.
        String sqltext = DBUtility.getSELECTStatement("BusEntityVariable",
                COLUMN_NAMES);
        sqltext += " WHERE BusEntityUID = ? And VariableName = ?";
        try {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid,
                    varName);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * @see IDBBusEntityVariable#isNameExisting(Connection, String, String)
     */
    @Override
    public boolean isNameExisting(Connection con, String entityUid, String name)
            throws SQLException {
        String sqltext = "SELECT 1 FROM BusEntityVariable WHERE BusEntityUID = ? And VariableName = ?";
        // The query yields the literal 1 when a row matches. A null result, or text that does not
        // end in "1", is reported as false.
        String result = DBUtility.executeSystemFunction(con, sqltext, entityUid,
                name);
        if (result != null && result.endsWith("1")) {
            return true;
        }
        return false;
    }

}
