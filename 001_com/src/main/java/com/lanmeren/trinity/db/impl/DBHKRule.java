/*
 * Reads and writes rows of the HouseKeepingRule table through a JDBC connection the caller owns;
 * no method here opens, commits or closes that connection. Reads build their SELECT from
 * COLUMN_NAMES through DBUtility and hand the caller's Vector or Map to it to fill. Writes prepare
 * their own statement and close it in a finally block. The two isNameExisting variants back name
 * checks: one for a new rule, and one that ignores the rule being edited.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBHKRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBHKRule implements IDBHKRule {
    @Override
    public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("HouseKeepingRule", COLUMN_NAMES);
        // Sorting by Name gives callers a stable listing order; without ORDER BY the database may
        // return rows in any order.
        sqltext += " ORDER BY Name";
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public void getRecordByUid(Connection con, String uid, Map<String,Object> records) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("HouseKeepingRule", COLUMN_NAMES);
        sqltext += " WHERE HKRuleUid = ?";
        try{
            // The uid is bound as the only parameter of the WHERE clause.
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public int insert(Connection con, Map<String,Object> record) throws SQLException{
        String sqltext = DBUtility.getINSERTStatement("HouseKeepingRule", COLUMN_NAMES);
        PreparedStatement statement = null;

        try{
            statement = con.prepareStatement(sqltext);
            // Parameter positions follow the order of COLUMN_NAMES, so each value is read with the
            // same index used to build the INSERT text.
            statement.setString(1, (String)record.get(COLUMN_NAMES[0]));
            statement.setString(2, (String)record.get(COLUMN_NAMES[1]));
            statement.setString(3, (String)record.get(COLUMN_NAMES[2]));
            statement.setString(4, (String)record.get(COLUMN_NAMES[3]));
            statement.setString(5, (String)record.get(COLUMN_NAMES[4]));
            // The sixth column is bound as an int, so the Integer is unboxed; a record without
            // that key fails with NullPointerException before anything is executed.
            statement.setInt   (6, (Integer)record.get(COLUMN_NAMES[5]));
            int ret = statement.executeUpdate();
            
            // ret is the JDBC update count reported for the insert.
            return ret;
        }catch(SQLException ex){
            throw ex;
        }finally {
            // A close failure is reported rather than thrown, so it never replaces the result or
            // an exception already leaving the try block.
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void update(Connection con, Map<String,Object> record) throws SQLException{
        // Unlike insert, the column list is written out here and the map is read by column name;
        // Value is unboxed from Integer, so it must be present.
        String sqltext = "UPDATE HouseKeepingRule SET Name = ?, Description = ?, Activate = ?, Type = ?, Value = ? WHERE HKRuleUid = ?";
        PreparedStatement statement = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, (String)record.get("Name"));
            statement.setString(2, (String)record.get("Description"));
            statement.setString(3, (String)record.get("Activate"));
            statement.setString(4, (String)record.get("Type"));
            statement.setInt   (5, (Integer)record.get("Value"));
            statement.setString(6, (String)record.get("HKRuleUID"));
            // The update count is discarded, so an unknown uid changes nothing and returns
            // silently.
            statement.executeUpdate();
        }catch(SQLException ex){
            throw ex;
        }finally {
            if(statement != null){
                try {
                    statement.close();
                } catch (SQLException ex) {
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public void delete(Connection con, String uid) throws SQLException{
        String sqltext = "DELETE FROM HouseKeepingRule WHERE HKRuleUID = ?";
        PreparedStatement statement = null;

        try{
            statement = con.prepareStatement(sqltext);
            statement.setString(1, uid);
            statement.executeUpdate();
        }catch(SQLException ex){
            throw ex;
        }finally{
            if(statement != null){
                try{
                    statement.close();
                }catch(SQLException ex){
                    ErrorReport.report(ex, "close resource failed.");
                }
            }
        }
    }

    @Override
    public boolean isNameExisting(Connection con,String name) throws SQLException{
        String sqltext = "SELECT 1 FROM HouseKeepingRule WHERE Name = ? ";
        String result = DBUtility.executeSystemFunction(con, sqltext, name);
        // Only a non-null result ending in "1" counts as an existing name; a null result gives
        // false.
        if(result != null && result.endsWith("1")){
            return true;
        }
        return false;
    }

    @Override
    public boolean isNameExisting(Connection con,String uid,String name) throws SQLException{
        // Excluding the rule's own uid lets an edited rule keep its current name while still
        // rejecting a name held by any other rule.
        String sqltext = "SELECT 1 FROM HouseKeepingRule WHERE HKRuleUID <> ?  AND Name = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, uid, name);
        if(result != null && result.endsWith("1")){
            return true;
        }
        return false;
    }
}
