/*
 * Reads JobStepDM rows over JDBC. Each method opens its own connection from ConnectionUtil, runs
 * one query and turns every row into a JobStepDM with JobStepDM.parse. The queries differ only in
 * their filter: none, a direct stepuid match, a step-name subquery through Jobstep, or a job-name
 * subquery through Job and Jobstep. Errors are printed and swallowed, so each method returns the
 * rows collected so far (possibly an empty list) rather than null or an exception.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.impactanalysis.vo.JobStepDM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JobStepDMDAOImpl implements JobStepDMDAO {
    @Override
    public List<JobStepDM> queryAll() {
        // Created before the try, so the list is still returned when the connection or query
        // fails.
        List<JobStepDM> retList = new ArrayList<>();
        try
        {
            // try-with-resources closes the connection on every exit, and its catch also receives
            // SQLException from getConnection or from close.
            try (Connection conn = ConnectionUtil.getConnection())
            {
                String sql = "Select * from JobStepDM d";
                // Forward-only, read-only cursor: rows are read once, in order; the fetch size
                // asks the driver for batches of 256.
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    JobStepDM ret = JobStepDM.parse(rs);
                    retList.add(ret);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            // Reached for non-SQL failures, such as a runtime exception from JobStepDM.parse; rows
            // parsed before it stay in the list.
            ex.printStackTrace();
        }
        return retList;
    }

    @Override
    public List<JobStepDM> queryByJobStepName(String jobstepname) {
        List<JobStepDM> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                // Several Jobstep rows may share a step name, and the JobStepDM rows of all of
                // them are returned; an unknown name gives an empty list.
                String sql = "SELECT * FROM JobStepDM D WHERE D.stepuid in (SELECT stepuid FROM Jobstep WHERE stepname = ?)";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, jobstepname);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    JobStepDM ret = JobStepDM.parse(rs);
                    retList.add(ret);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retList;
    }

    @Override
    public List<JobStepDM> queryByJobName(String jobname) {
        List<JobStepDM> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
               // Two nested IN subqueries map job name to jobuid, then jobuid to stepuid. For
               // example, a job with three steps returns the JobStepDM rows of all three steps.
               String sql = "SELECT * FROM JobStepDM D WHERE D.stepuid in (SELECT stepuid FROM Jobstep WHERE jobuid in (SELECT jobuid FROM Job J WHERE J.jobname = ?))";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, jobname);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    JobStepDM ret = JobStepDM.parse(rs);
                    retList.add(ret);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retList;
    }

    @Override
    public List<JobStepDM> queryByJobStepUid(String uid) {
        List<JobStepDM> retList = new ArrayList<>();
        try
        {
            try (Connection conn = ConnectionUtil.getConnection())
            {
                // Matches on stepuid alone, and every matching row is collected into the list.
                String sql = "Select * from JobStepDM d WHERE D.stepuid = ?";
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                ps.setFetchSize(256);
                ps.setString(1, uid);
                ResultSet rs = ps.executeQuery();

                while (rs.next())
                {
                    JobStepDM ret = JobStepDM.parse(rs);
                    retList.add(ret);
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retList;
    }
}
