/*
 * Reads and deletes rows of the JobExclude table, which links jobs to exclude frequencies. One
 * method reads all rows through DBUtility using COLUMN_NAMES; the delete methods clear the rows
 * for one exclude frequency or for one job. Each method uses the connection it is given and
 * neither commits nor closes it.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobExclude;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public class DBJobExclude implements IDBJobExclude
{
    public DBJobExclude()
    {
        
    }
    
    /**
     * get all records 
     */
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
        // No WHERE clause is added, so every JobExclude row is read, with map keys taken from
        // COLUMN_NAMES.
        String sqltext = DBUtility.getSELECTStatement("JobExclude", COLUMN_NAMES);
        
        try
        {
            // Execute the SELECT 
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }
    
    /**
     * delete all records for one ExcludeFrequency
     */
    @Override
    public int deleteByExcludeFreq(Connection con, String uid) 
        throws SQLException
    {
        // Deletes every row for the given ExcludeFrequencyUID and returns how many rows were
        // removed, which is 0 when none match.
        String sqltext = "DELETE FROM ";
        sqltext += "JobExclude";
        sqltext += " WHERE ExcludeFrequencyUID = ?";
        // Declare statement as null 
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, uid);
            // Execute the DELETE
            int ret = s.executeUpdate();
            return ret;
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            // A failure while closing is only reported, so it neither replaces the count being
            // returned nor masks an SQLException from the DELETE.
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch(SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }


    @Override
    public int deleteByJob(Connection con, String uid) throws SQLException
    {
        // Matches on JobUID instead, clearing all exclusions of one job whatever their frequency,
        // and returns the deleted count.
        String sqltext = "DELETE FROM " + "JobExclude" + " WHERE JobUID = ?";
        // Declare statement as null
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, uid);
            // Execute the DELETE
            int ret = s.executeUpdate();
            return ret;
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            if (s != null)
            {
                try {
                    s.close();
                } catch(SQLException e) {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }

}
