/*
 * Reads and deletes a task's status-reason history in TaskStatusReasonHistory, keyed by TaskUID,
 * using the caller's connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBTaskStatusReasonHistory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBTaskStatusReasonHistory implements IDBTaskStatusReasonHistory
{
    @Override
    public void getRecord(Connection con, String taskuid, Vector<Map<String, Object>> records) 
            throws SQLException
    {   
        String sqltext = DBUtility.getSELECTStatement("TaskStatusReasonHistory", COLUMN_NAMES);
        // Ordering by seq returns the reasons in their recorded sequence, lowest seq first.
        sqltext += " WHERE TaskUID = ? order by seq";
        
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, taskuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }
    
    @Override 
	public int deleteRecord(Connection con, String taskUID) throws SQLException
	{
    	// Removes the whole history of one task and returns how many rows were removed. A failure
    	// to close the statement in finally is reported, not thrown.
    	String sqltext = "delete from TaskStatusReasonHistory where TaskUID = ?";
    	PreparedStatement ps = null;
    	int ret = 0;
		try {
			ps = con.prepareStatement(sqltext);
			ps.setString(1, taskUID);
			ret = ps.executeUpdate();
		} finally
		{
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
		return ret;
	}
	
}
