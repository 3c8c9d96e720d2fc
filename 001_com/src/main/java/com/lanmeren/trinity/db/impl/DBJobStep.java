/*
 * Reads and writes job steps in the JobStep table, and keeps a companion stepstatistic row
 * (minimum, maximum and average time) alongside each step. Records move as maps keyed by column
 * name. Reads go through DBUtility, while writes bind prepared statements by position. Step order
 * within a job is held in StepSeq: inserts append at the current maximum plus one, and
 * resetStepSeq renumbers a job from 1 after copies or moves. Errors on stepstatistic are reported
 * through ErrorReport and swallowed, so step writes still succeed without that table, while
 * JobStep errors propagate; the duplicate and move methods combine getRecord(s),
 * getStepStatisticRecord, insert and DBJobStepDM.duplicate to copy steps under new random UUIDs.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.ErrorReport;
import com.lanmeren.trinity.db.IDBJobStep;
import com.lanmeren.trinity.db.IDBJobStepDM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Has no fields, so every method works only on the Connection it is given; nothing here commits or
 * rolls back, which leaves transaction control to the caller.
 */
public class DBJobStep implements IDBJobStep
{
    public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
    {
        // Builds the SELECT over every COLUMN_NAMES column and narrows it to one step. The uid is
        // bound as a parameter, and the matched row's columns are written into the caller's record
        // map.
        String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
        sqltext += " WHERE StepUID = ?";
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
        }
        catch(SQLException e)
        {
            throw e;      
        }                
    }

    public void getStepStatisticRecord(Connection con, String uid, Map<String, Object> record) throws SQLException
    {
        // Reads only the timing columns. The duplicate methods call this to merge those columns
        // into a record before insert, so a copy keeps the original timings instead of the 300
        // defaults.
        String sqltext = "SELECT MinTime, MaxTime, AvgTime from stepstatistic where stepuid= ?";
        String[] stepStatisticColumnNames = new String[]{"MinTime", "MaxTime", "AvgTime"};
        try
        {
            DBUtility.executeSELECT(con, sqltext, stepStatisticColumnNames, record, uid);
        }
        catch (SQLException e)
        {
            // A failing query, for example when the stepstatistic table is absent, is reported and
            // swallowed. The record keeps only what it held before, and callers carry on.
            ErrorReport.report(e, "ignored, missing stepstatistic table.");
        }
    }
    
    public void getRecords(Connection con, String jobuid, Vector<Map<String, Object>> records) throws SQLException
    {
        String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
        // Ordering by StepSeq returns the job's steps in run order; duplicate relies on this so
        // that copies are appended in the same order.
        sqltext += " WHERE JobUID = ? ORDER BY StepSeq";
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
        }
        catch(SQLException e)
        {
            throw e;      
        }     
           
    }
    
    /**
     * Counts the job's steps of type R by loading the full rows and taking the list size; a job
     * with none gives 0.
     */
    public int getRecoveryCounts(Connection con, String jobuid) throws SQLException
    {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();        
        String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
        sqltext += " WHERE JobUID = ? And StepType='R'";
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
        }
        catch(SQLException e)
        {
            throw e;      
        }     
        int counts = 0;
        if(records!=null) counts = records.size();
        return counts;
    }

    public int insert(Connection con, Map<String, Object> record) throws SQLException
    {
        // Looked up before the insert so the new step lands at the end: if the job's highest
        // StepSeq is 4, the new row gets 5. With no steps, MAX yields NULL, which getInt reads as
        // 0, so the first step gets 1.
        int maxseq = getMaxStepSeq(con, (String)record.get("JobUID"));        
        String sqltext = DBUtility.getINSERTStatement("JobStep", COLUMN_NAMES);
        
        PreparedStatement s = null;
        int ret;
        long mintime, maxtime, avgtime;
        try
        {
            s = con.prepareStatement(sqltext);                      
            
            // Placeholders are bound by position to COLUMN_NAMES entries 0 to 10, except position
            // 2, which takes the computed sequence and ignores any StepSeq in the record. Entries
            // 8 and 9 are unboxed from Integer, so they must be present.
            s.setString(1, (String)record.get(COLUMN_NAMES[0]));
            s.setInt(2, maxseq+1);
            s.setString(3, (String)record.get(COLUMN_NAMES[2]));
            s.setString(4, (String)record.get(COLUMN_NAMES[3]));
            s.setString(5, (String)record.get(COLUMN_NAMES[4]));
            s.setString(6, (String)record.get(COLUMN_NAMES[5]));
            s.setString(7, (String)record.get(COLUMN_NAMES[6]));
            s.setString(8, (String)record.get(COLUMN_NAMES[7]));
            s.setInt(9, (Integer)record.get(COLUMN_NAMES[8]));
            s.setInt(10, (Integer)record.get(COLUMN_NAMES[9]));
            s.setString(11, (String)record.get(COLUMN_NAMES[10]));
            
            ret = s.executeUpdate();
            // Statistics are written only when exactly one JobStep row was inserted; a count of 0
            // is returned as is.
            if (ret == 1)
            {
                // 300 is the default for each timing missing from the record. Present values are
                // parsed from their string form, so the string "120" and a Long 120 both give 120.
                mintime = 300;
                maxtime = 300;
                avgtime = 300;
                if(record.get("MinTime") != null)
                    mintime = Long.parseLong(record.get("MinTime").toString());
                if(record.get("MaxTime") != null)
                    maxtime = Long.parseLong(record.get("MaxTime").toString());
                if(record.get("AvgTime") != null)
                    avgtime = Long.parseLong(record.get("AvgTime").toString());

                sqltext = "insert into stepstatistic (stepuid, mintime, maxtime, avgtime, count, lastupdatetime) values (?, ?, ?, ?, '0',now())";
                // The previous statement is closed before s is reassigned, because the finally
                // block closes only whatever s points to last.
                DBUtility.close(s, null);
                s = con.prepareStatement(sqltext);
                // The statistic row's key is the same value bound as the first JobStep parameter,
                // so the two rows stay linked by that step key.
                s.setString(1, (String)record.get(COLUMN_NAMES[0]));
                s.setLong(2, mintime);
                s.setLong(3, maxtime);
                s.setLong(4, avgtime);
                try
                {
                    // If this insert throws, ret keeps the 1 from the JobStep insert, so the
                    // update fallback below is skipped. Only an insert that runs but reports a
                    // count other than 1 falls through to it.
                    ret = s.executeUpdate();
                }
                catch (SQLException e)
                {
                    ErrorReport.report(e, "ignored, missing stepstatistic table.");
                }

                // Fallback for a step that already has a statistic row: its timings are
                // overwritten and count is reset to 0.
                if (ret != 1)
                {
                    sqltext = "update stepstatistic set mintime=?,maxtime=?,avgtime=?,count=0,lastupdatetime=now()where stepuid=?";
                    DBUtility.close(s, null);
                    s = con.prepareStatement(sqltext);
                    s.setLong(1, mintime);
                    s.setLong(2, maxtime);
                    s.setLong(3, avgtime);
                    s.setString(4, (String)record.get(COLUMN_NAMES[0]));
                    try
                    {
                        ret = s.executeUpdate();
                    }
                    catch (SQLException e)
                    {
                        ErrorReport.report(e, "ignored, missing stepstatistic table.");
                    }
                }

            }            
            // The value returned is the count of the last statement that ran, so after a
            // successful JobStep insert it reflects the stepstatistic write rather than the step
            // row.
            return ret;      
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            } 
        }               
    }

    /**
     * Inserts JobStep rows only, with no stepstatistic rows. The first failing record stops the
     * loop, and rows inserted before it are not removed here.
     */
    public void insertMany(Connection con, Vector<Map<String, Object>> records) throws SQLException
    {
        PreparedStatement s = null;
        String sqltext;
        int maxseq;
        for(Map<String, Object> record: records)
        {
            // Re-read for each record, so several records for the same job get consecutive
            // sequences in vector order; for example, a maximum of 2 gives 3, 4 and 5.
            maxseq = getMaxStepSeq(con, (String)record.get("JobUID"));        
            sqltext = DBUtility.getINSERTStatement("JobStep", COLUMN_NAMES);                
            try
            {
                s = con.prepareStatement(sqltext);                                 
                s.setString(1, (String)record.get(COLUMN_NAMES[0]));
                s.setInt(2, maxseq+1);
                s.setString(3, (String)record.get(COLUMN_NAMES[2]));
                s.setString(4, (String)record.get(COLUMN_NAMES[3]));
                s.setString(5, (String)record.get(COLUMN_NAMES[4]));
                s.setString(6, (String)record.get(COLUMN_NAMES[5]));
                s.setString(7, (String)record.get(COLUMN_NAMES[6]));
                s.setString(8, (String)record.get(COLUMN_NAMES[7]));
                s.setInt(9, (Integer)record.get(COLUMN_NAMES[8]));
                s.setInt(10, (Integer)record.get(COLUMN_NAMES[9]));
                s.setString(11, (String)record.get(COLUMN_NAMES[10]));
                
                s.executeUpdate();
    
            }
            catch(SQLException e)
            {
                throw e;      
            }
            finally
            {
                // Each iteration closes its own statement, so s never carries an open statement
                // into the next record.
                if (s != null)
                {
                    try 
                    {
                        s.close();
                    }
                    catch (SQLException e)
                    {
                        ErrorReport.report(e, "close resource failed.");
                    }
                } 
            }   
        }             
    }

    public int update(Connection con, Map<String, Object> record) throws SQLException
    {
        // Rewrites a step's descriptive and rule columns but leaves JobUID and StepSeq unchanged;
        // moveStep and updateSeq change those.
        String sqltext = "UPDATE JobStep SET StepName = ?, Description = ?, " +
                         "Activate = ?, StepType = ?, SuccessRule = ?, SuccessValue1 = ?, "+
                         "SuccessValue2 = ?,  XMLData = ? WHERE StepUID = ?";
        PreparedStatement s = null;
        int ret;
        long mintime, maxtime, avgtime;
        try
        {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String)record.get("StepName"));
            s.setString(2, (String)record.get("Description"));
            s.setString(3, (String)record.get("Activate"));
            s.setString(4, (String)record.get("StepType"));
            s.setString(5, (String)record.get("SuccessRule"));
            // SuccessValue1 and SuccessValue2 are unboxed from Integer, so both must be set in the
            // record.
            s.setInt(6, (Integer)record.get("SuccessValue1"));
            s.setInt(7, (Integer)record.get("SuccessValue2"));
            s.setString(8, (String)record.get("XMLData"));
            s.setString(9, (String)record.get("StepUID"));
            ret = s.executeUpdate();
            if (ret == 1)
            {
                mintime = 300;
                maxtime = 300;
                avgtime = 300;
                if(record.get("MinTime") != null)
                    mintime = Long.parseLong(record.get("MinTime").toString());
                if(record.get("MaxTime") != null)
                    maxtime = Long.parseLong(record.get("MaxTime").toString());
                if(record.get("AvgTime") != null)
                    avgtime = Long.parseLong(record.get("AvgTime").toString());

                // Here the existing statistic row is updated first, with an insert as the
                // fallback, which is the reverse of the order used in insert; count is reset to 0
                // either way.
                sqltext = "update stepstatistic set mintime= ?,maxtime= ?,avgtime= ?,count=0,lastupdatetime=now() where stepuid= ?";
                DBUtility.close(s, null);
                s = con.prepareStatement(sqltext);
                s.setLong(1, mintime);
                s.setLong(2, maxtime);
                s.setLong(3, avgtime);
                // The statistic row is keyed by the record's value under the first column name,
                // not by the StepUID entry bound in the JobStep update above.
                s.setString(4, (String)record.get(COLUMN_NAMES[0]));
                try
                {
                    ret = s.executeUpdate();
                }
                catch (SQLException e)
                {
                    ErrorReport.report(e, "ignored, missing stepstatistic table.");
                }

                // Reached when the update matched no row, meaning the step had no statistic row
                // yet. If the update threw, ret is still 1 and no insert is tried.
                if (ret != 1)
                {
                    sqltext = "insert into stepstatistic (stepuid, mintime, maxtime, avgtime, count, lastupdatetime) values (?, ?, ?, ?, '0', now())";
                    DBUtility.close(s, null);
                    s = con.prepareStatement(sqltext);
                    s.setString(1, (String)record.get(COLUMN_NAMES[0]));
                    s.setLong(2, mintime);
                    s.setLong(3, maxtime);
                    s.setLong(4, avgtime);
                    try
                    {
                        ret = s.executeUpdate();
                    }
                    catch (SQLException e)
                    {
                        ErrorReport.report(e, "ignored, missing stepstatistic table.");
                    }
                }
            }            
            // Same return rule as insert: the count of the last statement executed.
            return ret;      
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }          
    }

    /**
     * Expects the string keys StepUid, XML, MinTime, MaxTime and AvgTime in updateMap. In JobStep
     * only XMLData changes, and the timings go to stepstatistic.
     */
    public void batchUpdateStatistic(Connection con, Map<String, String> updateMap) throws SQLException
    {
        String sqltext = "UPDATE JobStep SET XMLData = ? WHERE StepUID = ?";
        PreparedStatement s = null;
        int ret;
        String stepUid, min, max, avg, xml;
        long mintime, maxtime, avgtime;
        try
        {
            stepUid = updateMap.get("StepUid");
            xml = updateMap.get("XML");
            min = updateMap.get("MinTime");
            max = updateMap.get("MaxTime");
            avg = updateMap.get("AvgTime");

            s = con.prepareStatement(sqltext);
            s.setString(1, xml);
            s.setString(2, stepUid);
            ret = s.executeUpdate();
            if (ret == 1)
            {
                mintime = 300;
                maxtime = 300;
                avgtime = 300;
                // Each timing is parsed on its own. A missing or non-numeric value, such as null
                // or "abc", throws NumberFormatException and falls back to 300 without affecting
                // the other two.
                try
                {
                    mintime = Long.parseLong(min);
                }
                catch (NumberFormatException ignore)
                {
                    mintime = 300;
                }
                try
                {
                    maxtime = Long.parseLong(max);
                }
                catch (NumberFormatException ignore)
                {
                    maxtime = 300;
                }
                try
                {
                    avgtime = Long.parseLong(avg);
                }
                catch (NumberFormatException e)
                {
                    avgtime = 300;
                }

                sqltext = "update stepstatistic set mintime= ?,maxtime= ?,avgtime= ?,count=0,lastupdatetime=now() where stepuid= ?";
                // The JobStep statement is closed before reuse of s, as in insert, so only the
                // last statement is left for the finally block.
                DBUtility.close(s, null);
                s = con.prepareStatement(sqltext);
                s.setLong(1, mintime);
                s.setLong(2, maxtime);
                s.setLong(3, avgtime);
                s.setString(4, stepUid);
                try
                {
                    ret = s.executeUpdate();
                }
                catch (SQLException e)
                {
                    ErrorReport.report(e, "ignored, missing stepstatistic table.");
                }
                // Same update-then-insert order as update. The insert's count is not kept, since
                // this method returns nothing.
                if (ret != 1)
                {
                    sqltext = "insert into stepstatistic (stepuid, mintime, maxtime, avgtime, count, lastupdatetime) values (?, ?, ?, ?, '0',now())";
                    DBUtility.close(s, null);
                    s = con.prepareStatement(sqltext);
                    s.setString(1, stepUid);
                    s.setLong(2, mintime);
                    s.setLong(3, maxtime);
                    s.setLong(4, avgtime);
                    try
                    {
                        s.executeUpdate();
                    }
                    catch (SQLException e)
                    {
                        ErrorReport.report(e, "ignored, missing stepstatistic table.");
                    }
                }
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }
    }
    
    /**
     * Writes only StepSeq for one StepUID and returns the affected row count; resetStepSeq calls
     * it once per step.
     */
    public int updateSeq(Connection con, Map<String, Object> record) throws SQLException
    {
        String sqltext = "UPDATE JobStep SET StepSeq = ? WHERE StepUID = ?";
        PreparedStatement s = null;
        int ret;
        try
        {
            s = con.prepareStatement(sqltext);
            // StepSeq must be an Integer in the record; resetStepSeq stores it there by autoboxing
            // an int.
            s.setInt(1, (Integer)record.get("StepSeq"));
            s.setString(2, (String)record.get("StepUID"));
            ret = s.executeUpdate();
            return ret;      
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            } 
        }          
    }
    
    public int delete(Connection con, Map<String, Object> record) throws SQLException
    {
        String sqltext = "DELETE FROM JobStep WHERE StepUID = ?";
         
        PreparedStatement s = null;
        int ret;
        try
        {
            s = con.prepareStatement(sqltext);
            s.setString(1, (String)record.get("StepUID"));
            ret = s.executeUpdate();
            // The statistic row is removed only after the JobStep row was actually deleted. ret
            // then becomes the statistic delete count, so a step without statistics returns 0.
            if (ret == 1)
            {
	            // The statistic delete binds the record's StepUID after toString and trim, so
	            // surrounding spaces are dropped for this statement only.
	            String stepuid = record.get("StepUID").toString().trim();
                sqltext = "delete from stepstatistic where stepuid= ?";
	            DBUtility.close(s, null);
	            s = con.prepareStatement(sqltext);
	            s.setString(1, stepuid);
	            try
	            {
	                ret = s.executeUpdate();
	            }
	            catch (SQLException e)
	            {
	                ErrorReport.report(e, "ignored, missing stepstatistic table.");
	            }
            }
            return ret;      
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            } 
        }         
    }
    
    /**
     * Same as the map overload, but takes the uid directly and binds it unchanged in both deletes.
     */
    public int delete(Connection con, String stepuid) throws SQLException
    {
        String sqltext = "DELETE FROM JobStep WHERE StepUID = ?";
        PreparedStatement s = null;
        int ret;
        try
        {
            s = con.prepareStatement(sqltext);
            s.setString(1, stepuid);
            ret = s.executeUpdate();
            if (ret == 1)
            {
                sqltext = "delete from stepstatistic where stepuid= ?";
                DBUtility.close(s, null);
                s = con.prepareStatement(sqltext);
                s.setString(1, stepuid);
                try
                {
                    ret = s.executeUpdate();
                }
                catch (SQLException e)
                {
                    ErrorReport.report(e, "ignored, missing stepstatistic table.");
                }
            }
            return ret;      
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            }  
        }         
    }

    public int deleteByJob(Connection con, String jobuid) throws SQLException
    {
        // Statistics are deleted first because the EXISTS subquery finds them through this job's
        // jobstep rows, which no longer exist once JobStep is deleted.
        String sqltext = "delete from stepstatistic"+     
        " where exists(select jobstep.stepuid from jobstep where stepstatistic.stepuid=jobstep.stepuid and jobstep.jobuid= ?)";
        PreparedStatement s = null;
        try
        {
            s = con.prepareStatement(sqltext);
            s.setString(1, jobuid);
            s.executeUpdate();
            DBUtility.close(s, null);
            // Only the JobStep delete count is returned; the number of statistic rows removed is
            // not reported.
            int ret = 0;
            
            sqltext = "DELETE FROM JobStep WHERE JobUID = ?";
            s = con.prepareStatement(sqltext);
            s.setString(1, jobuid);
            try
            {
                ret = s.executeUpdate();
            }
            catch(SQLException e)
            {
                throw e;
            }
            return ret;   
        }
        catch (SQLException sqe)
        {
            // Any SQLException in the try lands here, including one from a missing stepstatistic
            // table. The JobStep delete is then run once on its own, and its failure propagates;
            // if the JobStep delete in the try was the one that failed, it is attempted a second
            // time here.
            DBUtility.close(s, null);
            sqltext = "DELETE FROM JobStep WHERE JobUID = ?";
            s = con.prepareStatement(sqltext);
            s.setString(1, jobuid);
            try
            {
                int ret = s.executeUpdate();
                return ret;
            }
            catch(SQLException e)
            {
                throw e;
            }
        }
        finally
        {
            if (s != null)
            {
                try 
                {
                    s.close();
                }
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            } 
        }
    }
    
    /**
     * Copies every step of oldjobuid into newjobuid and always returns 0. The copies get fresh
     * UUIDs and sequences that continue after newjobuid's current maximum.
     */
    public int duplicate(Connection con, String oldjobuid, String newjobuid, boolean isRemoveConnection) throws SQLException
    {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
        
        try
        {
            // Get steps info from old job
            getRecords(con, oldjobuid, records);
            // Created once per call; its duplicate method is called after each JobStep insert to
            // copy the step's related data from the old uid to the new one.
            IDBJobStepDM dbstepdm = new DBJobStepDM();
            
            Map<String, Object> rec;
            String oldstepuid, newstepuid, steptype;
            String xmldata;
            // Steps are processed in StepSeq order, and each insert takes the new job's maximum
            // plus one, so an empty new job gets 1, 2, 3 in the old order.
            for(int i=0; i<records.size(); i++)
            {
                // rec is the loaded map itself, so changing JobUID and StepUID here rewrites the
                // fetched row in place before it is inserted.
                rec = records.get(i);
                
                // change job uid
                rec.put("JobUID", newjobuid);
                
                // backup step infomation for duplicating in datamover
                oldstepuid = (String)rec.get("StepUID");
                // The old uid, type and XML are kept in locals because rec is overwritten below,
                // and DBJobStepDM.duplicate needs the old uid to find what to copy.
                steptype = (String)rec.get("StepType");
                xmldata = (String)rec.get("XMLData");
                
                // Merges the old step's timings into rec so that insert writes them to the new
                // statistic row.
                getStepStatisticRecord(con, oldstepuid, rec);
                //generate new uid
                newstepuid = java.util.UUID.randomUUID().toString();
                // The new uid must be in rec before insert, which binds it both as the JobStep key
                // and as the statistic key.
                rec.put("StepUID", newstepuid);
                
                // check if remove connectionuuid
                if(isRemoveConnection&&!steptype.equals("B"))
                {
                    // When isRemoveConnection is set, the connection and mail server values in the
                    // XML are blanked for every step type except B; B steps keep their XML as it
                    // is.
                    xmldata = this.replaceConnection(xmldata);
                }
                
                rec.put("XMLData", xmldata);
                
                // duplicate step information
                insert(con, rec);
                
                // duplicate in datamover
                dbstepdm.duplicate(con, oldstepuid, newstepuid, steptype, isRemoveConnection);
            } 
        }
        catch (SQLException sqe)
        {
            throw sqe; 
        }
        
        return 0;
    }
    
    /**
     * Copies one step within its own job under a new UUID, name and description, and always
     * returns 0. The copy is appended after the job's last step.
     */
    public int duplicateSingleStep(Connection con,
                                   String stepuid,
                                   String stepname,
                                   String stepdesc) throws SQLException
    {
        Map<String, Object> record = new HashMap<String, Object>();
        
        try
        {
            // Get step info from old job
            this.getRecord(con, stepuid, record);
            IDBJobStepDM dbstepdm = new DBJobStepDM();
            
            // generate new step uid and change its name and description
            String newstepuid = java.util.UUID.randomUUID().toString();
            record.put("StepUID", newstepuid);
            record.put("StepName", stepname);
            record.put("Description", stepdesc);
            // The type is passed to DBJobStepDM.duplicate with removal set to false, so the copy
            // keeps its XML connections.
            String steptype = (String)record.get("StepType");
            
            // duplicate step information
            getStepStatisticRecord(con, stepuid, record);
            this.insert(con, record);
            
            // duplicate in datamover
            dbstepdm.duplicate(con, stepuid, newstepuid, steptype, false);
        }
        catch (SQLException sqe)
        {
            throw sqe; 
        }
        
        return 0;
    }
    
    /**
     * Same as the four-argument copy but into newjobuid. After the insert, newjobuid is renumbered
     * from 1 so its sequences stay contiguous.
     */
    public int duplicateSingleStep(Connection con,
                                   String stepuid,
                                   String stepname,
                                   String stepdesc,
                                   String newjobuid) throws SQLException
    {
        Map<String, Object> record = new HashMap<String, Object>();
        
        try
        {
            // Get step info from old job
            this.getRecord(con, stepuid, record);
            IDBJobStepDM dbstepdm = new DBJobStepDM();
            
            // generate new step uid and change its name and description
            String newstepuid = java.util.UUID.randomUUID().toString();
            record.put("JobUID", newjobuid);
            record.put("StepUID", newstepuid);
            record.put("StepName", stepname);
            record.put("Description", stepdesc);
            String steptype = (String)record.get("StepType");
            
            // duplicate step information
            getStepStatisticRecord(con, stepuid, record);
            // insert appends at newjobuid's maximum plus one, and the renumbering that follows
            // also closes any gaps the job already had.
            this.insert(con, record);
            
            //reset stepseq
            this.resetStepSeq(con, newjobuid);
            
            // duplicate in datamover
            dbstepdm.duplicate(con, stepuid, newstepuid, steptype, false);
        }
        catch (SQLException sqe)
        {
            throw sqe; 
        }
        
        return 0;
    }    
    
    /**
     * Moves a step to another job and keeps its StepUID, so its stepstatistic row and DBJobStepDM
     * data stay attached without a copy. Returns the JobStep update count.
     */
    public int moveStep(Connection con,
                        String stepuid,
                        String stepname,
                        String stepdesc,
                        String newjobuid) throws SQLException
    {
        Map<String, Object> record = new HashMap<String, Object>();
        
        try
        {
            // Get step info
            this.getRecord(con, stepuid, record);
            String oldJobUid = (String)record.get("JobUID");
            // Read before the update, so the step is counted outside the target job: if
            // newjobuid's maximum is 7, the moved step gets 8.
            int newstepseq = this.getMaxStepSeq(con, newjobuid);
            
            String sqltext = "UPDATE JobStep SET JobUID=?, StepSeq=?, StepName=?, Description=? WHERE StepUID = ?";
            PreparedStatement s = null;
            int ret;
            try
            {
                s = con.prepareStatement(sqltext);
                s.setString(1, newjobuid);
                s.setInt(2, newstepseq+1);
                s.setString(3, stepname);
                s.setString(4, stepdesc);
                s.setString(5, stepuid);
                // After the move, the old job is renumbered from 1 to close the gap left behind;
                // for example, 1, 2, 4 becomes 1, 2, 3.
                ret = s.executeUpdate();
                
                //reset oldjob step seq
                this.resetStepSeq(con, oldJobUid);
                
                return ret;      
            }
            catch(SQLException e)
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
                    catch (SQLException e)
                    {
                        ErrorReport.report(e, "close resource failed.");
                    }
                }
            }    
        }
        catch (SQLException sqe)
        {
            throw sqe; 
        }    
    }
    
    /**
     * Returns the highest StepSeq for the job; insert, insertMany and moveStep add 1 to it.
     */
    public int getMaxStepSeq(Connection con, String jobuid) throws SQLException
    {
        int maxseq = -1;
        String sqltext = "SELECT Max(StepSeq) FROM JobStep WHERE JobUID = ?";
        
        PreparedStatement s = null;
        ResultSet r = null;
        try
        {
            s = con.prepareStatement(sqltext);
            s.setString(1, jobuid);
            r = s.executeQuery();
            if(r.next())
            {
                // For a job with no steps, MAX gives one row holding NULL, which getInt returns as
                // 0, so the -1 branch is not reached in that case.
                maxseq = r.getInt(1);
                return maxseq;
            }
            else
            {
                return -1;
            }
        }
        catch(SQLException e)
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
                catch (SQLException e)
                {
                    ErrorReport.report(e, "close resource failed.");
                }
            }
        }            
    }
    
    /**
     * Copies the XML while dropping the text between each of three attribute markers and the next
     * double quote: sourceconnectionuid" value="abc" becomes sourceconnectionuid" value="".
     */
    private String replaceConnection(String xml)
    {
        StringBuffer sbuf = new StringBuffer();
        String str1 = "sourceconnectionuid\" value=\"";
        String str2 = "targetconnectionuid\" value=\"";
        String str3 = "mailServer\" value=\"";
        int i, idx;
        for(i=0; i<xml.length(); i++)
        {
            // Once 30 or fewer characters remain from i, the tail is copied unchanged and the loop
            // stops. This keeps the substring calls below within bounds, since the longest marker
            // is 28 characters; a marker inside that tail is not cleared.
            if (i+30>=xml.length())
            {
                sbuf.append(xml.substring(i));
                break;
            }
            
            if (str1.equals(xml.substring(i, i+str1.length())))
            {
                sbuf.append(xml.substring(i, i+str1.length()));
                idx = xml.indexOf("\"", i+str1.length());
                if (idx!=-1)
                {
                    // Setting i to one before the closing quote makes the loop's increment land on
                    // that quote. The quote is copied next, and the value characters are skipped.
                    i = idx-1;
                }
            }
            else if (str2.equals(xml.substring(i, i+str2.length())))
            {
                sbuf.append(xml.substring(i, i+str2.length()));
                idx = xml.indexOf("\"", i+str2.length());
                if (idx!=-1)
                {
                    i = idx-1;
                }
            }
            else if (str3.equals(xml.substring(i, i+str3.length())))
            {
                sbuf.append(xml.substring(i, i+str3.length()));
                idx = xml.indexOf("\"", i+str3.length());
                if (idx!=-1)
                {
                    i = idx-1;
                }
            }
            else    
            {
                // Characters outside a marker are copied one at a time.
                sbuf.append(xml.charAt(i));
            }
        }
        return sbuf.toString();
    }
    
    /**
     * Checks whether any step in the job has this name. Returns true only when the result is
     * non-null and ends with the selected 1; otherwise returns false.
     */
    public boolean isNameExisting(Connection con, String jobuid, String stepname) throws SQLException
    {
        String sqltext = "SELECT 1 FROM JobStep WHERE jobuid = ? AND stepname = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, jobuid, stepname);
        
        if(result!=null && result.endsWith("1"))
            return true;
        
        return false;
    }
    
    /**
     * Variant for renames: StepUID <> ? excludes the step's own row, so keeping a step's current
     * name does not count as a clash.
     */
    public boolean isNameExisting(Connection con, String jobuid, String stepuid, String stepname) throws SQLException
    {
        String sqltext = "SELECT 1 FROM JobStep WHERE jobuid = ? AND StepUID <> ? AND stepname = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, jobuid, stepuid, stepname);
        
        if(result!=null && result.endsWith("1"))
            return true;
        
        return false;
    }
    
    /**
     * Reports whether any JobStep row has this StepUID, using the same result check.
     */
    public boolean isStepUidExisting(Connection con, String stepuid) throws SQLException
    {
        String sqltext = "SELECT 1 FROM JobStep WHERE stepuid = ?";
        String result = DBUtility.executeSystemFunction(con, sqltext, stepuid);
        
        if(result!=null && result.endsWith("1"))
            return true;
        
        return false;
    }
    
    /**
     * Renumbers a job's steps 1, 2, 3 and so on in their current StepSeq order, with one updateSeq
     * call per row; for example, sequences 2, 5, 9 become 1, 2, 3. An empty job leaves nothing to
     * update.
     */
    public void resetStepSeq(Connection con, String jobuid) throws SQLException
    {
        Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();        
        String sqltext = DBUtility.getSELECTStatement("JobStep", COLUMN_NAMES);
        sqltext += " WHERE JobUID = ? Order By StepSeq";
        try
        {
            DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, jobuid);
        }
        catch(SQLException e)
        {
            throw e; 
        }
        
        int seq = 1;
        for(Map<String, Object> record: records)
        {
            // The Integer stored here is what updateSeq unboxes; the other columns in the map are
            // ignored by it.
            record.put("StepSeq", seq++);
            this.updateSeq(con, record);    
        }
    }
}
