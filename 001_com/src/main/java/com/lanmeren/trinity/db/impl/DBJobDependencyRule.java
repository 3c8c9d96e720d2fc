/*
 * Reads and writes rows of the JobDependencyRule table. Each row links a job (JobUID) to a job it
 * depends on (DepJobUID) and carries a rule, an activate flag, a description, a synchronized flag
 * and a major value. Every method works on a connection the caller supplies: it builds the SQL,
 * binds String parameters on a PreparedStatement, and then either copies result columns into
 * String-valued maps or returns the row count from executeUpdate. Plain reads and inserts take
 * their column list from COLUMN_NAMES through DBUtility, while the joined reads add category, job
 * and business-entity names. The class keeps no state and never commits or closes the connection.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobDependencyRule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DBJobDependencyRule implements IDBJobDependencyRule
{
    public DBJobDependencyRule()
    {
        
    }
    
    /**
     * get all JobDependencyRules
     */
    @Override
    public void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
        // DBUtility builds the column list from COLUMN_NAMES and adds no WHERE clause, so every
        // rule in the table is read; the same array tells executeSELECT which keys to use in each
        // result map.
        String sqltext = DBUtility.getSELECTStatement("JobDependencyRule", COLUMN_NAMES);        
        try
        {
            // Execute the SELECT 
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records);
        }
        catch (SQLException e)
        {
            // The exception is rethrown unchanged, so the caller sees the original SQLException
            // from the SELECT.
            throw e;
        }
    }

    /**
     * get the records for one job
     */
    @Override
    public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) 
        throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("JobDependencyRule", COLUMN_NAMES);
        // The generated SELECT ends without a WHERE clause, so the filter is added here; jobuid is
        // then passed to executeSELECT as the value for this single placeholder.
        sqltext += " WHERE JobUID = ?";
        try
        {
            // Execute the SELECT 
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
        }
        catch (SQLException e)
        {
            throw e;
        }
    }

    
    /**
     * Looks up the single rule for one (jobuid, depjobuid) pair and fills the caller's map with
     * its columns plus the names of the depended-on job. It returns 1 when a row was found and 0
     * otherwise.
     */
    @Override
    public int getRecordEx(Connection con, String jobuid, String depjobuid, Map<String, Object> record)
        throws SQLException
    {
    	// The job table is joined on a.depjobuid, so JobName, CategoryName and BusEntityName
    	// describe the job that is depended on. The joins are LEFT joins, so a rule whose job,
    	// category or business entity has no matching row still comes back, with those names as
    	// null.
    	String sqltext = "SELECT a.jobuid, a.depjobuid, a.rule, a.activate, a.description, "
    			+ "c.categoryname, b.jobname, d.busentityname, a.synchronized, a.major "
    			+ "FROM jobdependencyrule a "
    			+ "LEFT JOIN job b ON a.depjobuid = b.jobuid "
    			+ "LEFT JOIN jobcategory c ON b.categoryuid = c.categoryuid "
    			+ "LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid "
    			+ "WHERE a.JobUID = ? AND a.DepJobUID = ? ORDER BY a.jobuid, c.categoryname, b.jobname";
       
        // Declare statement as null 
        PreparedStatement s = null;
        ResultSet r = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, jobuid);
            s.setString(2, depjobuid);
            r = s.executeQuery();
            
            // Only the first row is read. If no row matches, the method returns 0 and leaves the
            // record map untouched, so the caller should check the result before reading the map.
            if (r.next())
            {
                // Get the values
            	int i = 1;
                // Columns are read by position, so this sequence must follow the SELECT list
                // exactly. For example, the ninth read takes a.synchronized and stores it under
                // "Synchronized"; inserting a column earlier in sqltext would shift every later
                // key.
                String col1 = r.getString(i++);
                record.put("JobUID", col1);
                String col2 = r.getString(i++);
                record.put("DepJobUID", col2);
                String col3 = r.getString(i++);
                record.put("Rule", col3);
                String col4 = r.getString(i++);
                record.put("Activate", col4);
                String col5 = r.getString(i++);
                record.put("Description", col5);

                // These three values come from the LEFT-joined tables and may be null when the
                // depended-on job has no category or entity.
                String col6 = r.getString(i++);            
                record.put("CategoryName", col6);
                String col7 = r.getString(i++);            
                record.put("JobName", col7);
                String col8 = r.getString(i++);            
                record.put("BusEntityName", col8);
                String col9 = r.getString(i++);
                record.put("Synchronized", col9);
                String col10 = r.getString(i++);            
                record.put("Major", col10);
                return 1;
            }
            return 0;
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            // The statement is closed whether the query returned or threw. A failure while closing
            // is only reported, so it never replaces the return value or the SQLException already
            // in flight.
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
    
    /**
     * get the records for one job
     */
    @Override
    public void getRecordsByJob(Connection con, String jobuid, Vector<Map<String, Object>> records) 
        throws SQLException
    {
        // Reads from View_JobDependencyRule instead of joining here, so the eight columns, and the
        // meaning of the names, come from that view's definition.
        String sqltext = "SELECT JobUID, DepJobUID, Rule, Activate, Description, "
        		+ "CategoryName, JobName, BusEntityName FROM View_JobDependencyRule";
        // Rows come back grouped by business entity, then category, then job name; the caller's
        // list keeps that order.
        sqltext += " WHERE JobUID = ? ORDER BY BusEntityName, CategoryName, JobName";
       
        // Declare statement as null 
        PreparedStatement s = null;
        ResultSet r = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, jobuid);
            r = s.executeQuery();

            // Each row gets a fresh map that is added to the end of the caller's vector. Entries
            // already in the vector stay, and if nothing matches the vector is left as it was.
            while (r.next())
            {
                // Get the values
                Map<String, Object> data = new HashMap<String, Object>();

                int index = 1;
                // Positions 1 to 8 follow the SELECT list above, so the keys stay correct only
                // while that list keeps its order.
                String col1 = r.getString(index++);
                data.put("JobUID", col1);
                
                String col2 = r.getString(index++);
                data.put("DepJobUID", col2);
                
                String col3 = r.getString(index++);
                data.put("Rule", col3);
                
                String col4 = r.getString(index++);
                data.put("Activate", col4);
                
                String col5 = r.getString(index++);
                data.put("Description", col5);
                
                String col6 = r.getString(index++);            
                data.put("CategoryName", col6);
                String col7 = r.getString(index++);            
                data.put("JobName", col7);
                String col8 = r.getString(index++);            
                data.put("BusEntityName", col8);

                records.add(data);
            }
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
    
    /**
     * get the records of the jobs that depend on one job
     */
    @Override
    public void getDependentJob(Connection con, String depjobuid, Vector<Map<String, Object>> records) 
        throws SQLException
    {
		// Unlike getRecordEx, this query filters on a.depjobuid and joins job on a.jobuid, so the
		// names and b.description belong to the dependent job rather than to depjobuid itself.
		String sqltext = "SELECT a.jobuid, a.depjobuid, a.activate, a.description, a.rule, b.description, "
				+ "c.categoryname, b.jobname, d.busentityname, a.major "
				+ "FROM jobdependencyrule a " + "LEFT JOIN job b ON a.jobuid = b.jobuid "
				+ "LEFT JOIN jobcategory c ON b.categoryuid = c.categoryuid "
				+ "LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid "
				+ "WHERE a.depjobuid = ? ORDER BY d.busentityname, c.categoryname, b.jobname";
       
        // Declare statement as null 
        PreparedStatement s = null;
        ResultSet r = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, depjobuid);
            r = s.executeQuery();

            String col1, col2, col3, col4, col5, col6, col7, col8;
            while (r.next())
            {
                // Get the values
                Map<String, Object> data = new HashMap<String, Object>();
                int i = 1;
                col1 = r.getString(i++);
                data.put("JobUID", col1);
                col2 = r.getString(i++);
                data.put("DepJobUID", col2);
                // The SELECT order here is activate, description, rule, which differs from
                // getRecordEx; the reads follow this query's own order.
                col3 = r.getString(i++);
                data.put("Activate", col3);
                col4 = r.getString(i++);
                // The rule's own description (a.description) is stored under "DenDescription",
                // because the "Description" key below holds the dependent job's description
                // (b.description).
                data.put("DenDescription", col4);
                col5 = r.getString(i++);
                data.put("Rule", col5);

                col6 = r.getString(i++);
                // This key holds b.description, which is null when the LEFT join finds no job row.
                data.put("Description", col6);
                col7 = r.getString(i++);
                data.put("CategoryName", col7);
                col8 = r.getString(i++);
                data.put("JobName", col8);
                String col9 = r.getString(i++);
                data.put("BusEntityName", col9);
                String col10 = r.getString(i++);
                data.put("Major", col10);

                // One map is added per matching rule. When no job depends on depjobuid, the vector
                // is unchanged.
                records.add(data);
            } //while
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

    /**
     * get the records of the jobs that one job depends on
     */
    @Override
    public void getDependentJobEX(Connection con, String jobuid, Vector<Map<String, Object>> records) 
        throws SQLException
    {
        // Filters on a.jobuid and joins job on a.depjobuid, the reverse of getDependentJob. For a
        // job J1 that depends on J2 and J3, this yields two rows whose JobName values are those of
        // J2 and J3.
        String sqltext = "SELECT a.jobuid, a.depjobuid, a.activate, a.description, a.rule, a.synchronized, "
        		+ "c.categoryname, b.jobname, d.busentityname, a.major "
        		+ "FROM jobdependencyrule a "
        		+ "LEFT JOIN job b ON a.depjobuid = b.jobuid "
        		+ "LEFT JOIN jobcategory c ON b.categoryuid = c.categoryuid "
        		+ "LEFT JOIN view_busentitycategory d ON c.categoryuid = d.categoryuid "
        		+ "WHERE a.jobuid = ? ORDER BY d.busentityname, c.categoryname, b.jobname";
       
        // Declare statement as null 
        PreparedStatement s = null;
        ResultSet r = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, jobuid);
            r = s.executeQuery();

            String col1, col2, col3, col4, col5, col6, col7, col8;
            while (r.next())
            {
                // Get the values
                Map<String, Object> data = new HashMap<String, Object>();
                int i = 1;
                col1 = r.getString(i++);
                data.put("JobUID", col1);
                col2 = r.getString(i++);
                data.put("DepJobUID", col2);
                col3 = r.getString(i++);
                data.put("Activate", col3);
                col4 = r.getString(i++);
                // Here "Description" is the rule's own description, because this query selects
                // a.synchronized instead of the job's description.
                data.put("Description", col4);
                col5 = r.getString(i++);
                data.put("Rule", col5);

                col6 = r.getString(i++);
                data.put("Synchronized", col6);
                col7 = r.getString(i++);
                data.put("CategoryName", col7);
                col8 = r.getString(i++);
                data.put("JobName", col8);
                String col9 = r.getString(i++);
                data.put("BusEntityName", col9);
                String col10 = r.getString(i++);
                data.put("Major", col10);

                records.add(data);
            } //while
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
    
    /**
     * insert one JobDependencyRule
     */
    @Override
    public int insert(Connection con, Map<String, Object> record) 
        throws SQLException
    {
        // The INSERT's column list and placeholders come from DBUtility using COLUMN_NAMES; the
        // bindings below fill the first seven placeholders in that same order.
        String sqltext = DBUtility.getINSERTStatement("JobDependencyRule", COLUMN_NAMES);
        // Declare statement as null 
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, (String)record.get(COLUMN_NAMES[0]));
            s.setString(2, (String)record.get(COLUMN_NAMES[1]));
            s.setString(3, (String)record.get(COLUMN_NAMES[2]));
            s.setString(4, (String)record.get(COLUMN_NAMES[3]));
            s.setString(5, (String)record.get(COLUMN_NAMES[4]));
            
            s.setString(6, (String)record.get(COLUMN_NAMES[5]));
            s.setString(7, (String)record.get(COLUMN_NAMES[6]));
            // Execute the INSERT
            int ret = s.executeUpdate();
            // Returns the executeUpdate count, the number of rows the INSERT added.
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
    

    /**
     * insert many JobDependencyRule records
     */
    @Override
    public void insertMany(Connection con, Vector<Map<String, Object>> records) 
        throws SQLException
    {
        for (Map<?, ?> record: records)
        {
            // The SQL is rebuilt and a new statement is prepared for each record, and that
            // statement is closed in the finally below before the next record is handled.
            String sqltext = DBUtility.getINSERTStatement("JobDependencyRule", COLUMN_NAMES);
            PreparedStatement s = null;
            try
            {
                // Create the PreparedStatement 
                s = con.prepareStatement(sqltext);
                // Set the parameters
                s.setString(1, (String)record.get(COLUMN_NAMES[0]));
                s.setString(2, (String)record.get(COLUMN_NAMES[1]));
                s.setString(3, (String)record.get(COLUMN_NAMES[2]));
                s.setString(4, (String)record.get(COLUMN_NAMES[3]));
                s.setString(5, (String)record.get(COLUMN_NAMES[4]));
                
                s.setString(6, (String)record.get(COLUMN_NAMES[5]));
                s.setString(7, (String)record.get(COLUMN_NAMES[6]));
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
    /**
     * Update one record 
     */
    @Override
    public int update(Connection con, Map<String, Object> record) 
        throws SQLException
    {
        String sqltext = "UPDATE ";
        sqltext += "JobDependencyRule";
        // DepJobUID is set as well as used in the WHERE clause, so a rule can be moved to a
        // different dependency; the WHERE clause therefore needs the old value, which is passed
        // separately.
        sqltext += " SET DepJobUID = ?, Description = ?, Activate = ?, Synchronized =?, Rule = ?, Major = ? WHERE JobUID = ? AND DepJobUID = ?";
        
        // Declare statement as null 
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameters
            s.setString(1, (String)record.get("DepJobUID"));
            s.setString(2, (String)record.get("Description"));
            s.setString(3, (String)record.get("Activate"));
            s.setString(4, (String)record.get("Synchronized"));
                        
            s.setString(5, (String)record.get("Rule"));
            
            s.setString(6, (String)record.get("Major"));
            
            s.setString(7, (String)record.get("JobUID"));
            // The existing row is found through the "OrignalDepJobUID" key. For example, with
            // JobUID "J1", OrignalDepJobUID "B1" and DepJobUID "B2", the rule (J1, B1) becomes
            // (J1, B2); if the key is absent, no row matches.
            s.setString(8, (String)record.get("OrignalDepJobUID"));
            // Execute the update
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

    /**
     * Removes the single rule for the given job and dependency pair and returns the number of rows
     * deleted, which is 0 when the pair does not exist.
     */
    @Override
    public int delete(Connection con, String jobuid, String depjobuid) throws SQLException
    {
        String sqltext = "DELETE FROM " + "JobDependencyRule" + " WHERE JobUID = ? AND DepJobUID = ?";
        
        // Declare statement as null
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, jobuid);
            s.setString(2, depjobuid);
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
    
    /**
     * delete by jobuid 
     */
    @Override
    public int deleteByJob(Connection con, String jobuid, boolean isRollBack) throws SQLException
    {
        // Deletes a job's rules and, unless isRollBack is set, every rule in which that job is the
        // dependency.
        String sqltext = "DELETE FROM ";
        sqltext += "JobDependencyRule";
        sqltext += " WHERE JobUID = ?";
        
        // For jobuid "J1" with isRollBack false, the statement removes both (J1, X) rows and (X,
        // J1) rows. With isRollBack true, only the (J1, X) rows go, and other jobs keep their
        // dependencies on J1.
        if(!isRollBack)//TO delete the dependent job data 
            sqltext += " OR DepJobUID = ?";
        
        // Declare statement as null 
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, jobuid);
            // The second placeholder exists only when the OR clause was added, so this binding
            // must stay under the same condition as that clause.
            if(!isRollBack)//TO delete the dependent job data 
                s.setString(2, jobuid);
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
    
    /**
     * Removes only the rules owned by jobuid, the same statement that deleteByJob issues when
     * isRollBack is true, and returns the deleted count.
     */
    @Override
    public int deleteByJobForRB(Connection con, String jobuid) throws SQLException
    {
        String sqltext = "DELETE FROM ";
        sqltext += "JobDependencyRule";
        sqltext += " WHERE JobUID = ?";

        // Declare statement as null 
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, jobuid);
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
    
    /**
     * Changes just the activate value of one (jobuid, depjobuid) rule and leaves its other columns
     * as they are. It returns the number of rows updated, 0 when the pair is absent.
     */
    @Override
    public int updateActivate(Connection con, String jobuid, String depjobuid, String activate) throws SQLException
    {
        String sqltext = "UPDATE jobdependencyrule SET activate=? WHERE jobuid=? AND depjobuid=?";

        // Declare statement as null
        PreparedStatement s = null;
        try
        {
            // Create the PreparedStatement 
            s = con.prepareStatement(sqltext);
            // Set the parameter
            s.setString(1, activate);
            s.setString(2, jobuid);
            s.setString(3, depjobuid);
            // Execute the UPDATE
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
