/*
 * Reads the JCSAgentInfo table: the full table or one agent's row into maps, or just one agent's
 * AgentVersion as a string.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBJCSAgentInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJCSAgentInfo implements IDBJCSAgentInfo {
    
    @Override
    public void getRecords(Connection con, Vector<Map<String,Object>> records) throws SQLException{
        // No ORDER BY is added, so rows come back in whatever order the database chooses.
        String sqltext = DBUtility.getSELECTStatement("JCSAgentInfo", COLUMN_NAMES);
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public void getRecord(Connection con, String uid, Map<String,Object> record) throws SQLException{
        String sqltext = DBUtility.getSELECTStatement("JCSAgentInfo", COLUMN_NAMES);
        sqltext += " WHERE AgentUID = ?";
        try{
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        }catch(SQLException ex){
            throw ex;
        }
    }

    @Override
    public String getAgentVersion(Connection con, String uid) throws SQLException{
         // "" is the result when no row matches the uid.
         String agentVer = "";
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try{
            String sql = "SELECT AgentVersion FROM jcsagentinfo WHERE AgentUID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, uid);
            rset = stmt.executeQuery();
            // Only the first matching row is read; a row whose AgentVersion is SQL NULL returns
            // null rather than "".
            if(rset.next()){
                agentVer = rset.getString(1);
            }
        }catch(SQLException ex){
            throw ex;
        }finally{
            // Both the statement and the result set go to DBUtility.close, whether the query
            // succeeded or threw.
            DBUtility.close(stmt, rset);
        }
        return agentVer;
    }
}
