/*
 * Stores copies of dependency rules under a job version. Rows are read back and deleted by their
 * JobVersionUID, and each row inserted is given a newly generated key. Every method works on a
 * connection the caller supplies and neither commits nor closes it.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDependencyRuleVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class DBJobDependencyRuleVersion implements IDBJobDependencyRuleVersion
{
    public DBJobDependencyRuleVersion()
    {
        
    }
    
    /**
     * get the JobDependencyRuleVersion records for one jobversionuid
     */
    @Override
    public void getRecords(Connection con, String jobuid, String versionid, Vector<Map<String, Object>> records, String jobversionuid) throws SQLException
    {
        // The generated SELECT has no WHERE clause, so the filter on JobVersionUID is added here.
        // The jobversionuid argument is the only value bound to a placeholder.
        String sqltext = DBUtility.getSELECTStatement("JobDependencyRuleVersion", COLUMN_NAMES);
        sqltext += " WHERE JobVersionUID = ?";
        try
        {
            // Execute the SELECT 
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobversionuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    /**
     * insert many JobDependencyRuleVersion records
     */
    @Override
    public void insertMany(Connection con, Vector<Map<String, Object>> records, int versionid, String jobuid, String jobversionuid) throws SQLException
    {
        // Each record becomes one INSERT executed on its own. A failure stops the loop, leaving
        // earlier rows inserted on the connection.
        for (Map<?, ?> record: records)
        {
            String sqltext = DBUtility.getINSERTStatement("JobDependencyRuleVersion", COLUMN_NAMES);

            PreparedStatement s = null;
            // A random UUID is made per record, so inserting the same list twice gives distinct
            // rows instead of duplicate keys.
            String jobdepruleversionuid = UUID.randomUUID().toString();
            try
            {
                // Create the PreparedStatement 
                s = con.prepareStatement(sqltext);
                // Set the parameters
                s.setString(1, jobdepruleversionuid);
                s.setString(2, (String)record.get(COLUMN_NAMES[1]));
                s.setString(3, jobversionuid);
                s.setString(4, (String)record.get(COLUMN_NAMES[3]));
                s.setString(5, (String)record.get(COLUMN_NAMES[4]));
                
                s.setString(6, (String)record.get(COLUMN_NAMES[5]));
                s.setString(7, (String)record.get(COLUMN_NAMES[6]));
                s.setString(8, (String)record.get(COLUMN_NAMES[7]));
                
                // Execute the INSERT
                s.executeUpdate();
            }
            catch (SQLException e)
            {
                throw e;
            }
            finally
            {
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
    }

    @Override
    public void deleteByJobVersionUid(Connection con, String jobVerUid) throws SQLException
    {
        // Removes every rule copy stored under one job version, and the deleted count is not
        // returned.
        String sqltext = "DELETE FROM " + "JobDependencyRuleVersion" + " WHERE JobVersionUID = ?";
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, jobVerUid);
            // Execute the DELETE
            s.executeUpdate();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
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
}
