/*
 * Stores and reads the rows of the streamjob.jobstatushistory table over JDBC, taking one
 * connection per call from getConnection and closing it when the call ends. SQL text is built from
 * the JOBSTATUSHISTORY_COLUMN_NAMES array, either as a whole statement from DBUtility or as a
 * builder from dbUtil with a WHERE clause appended. Insert returns the generated logid, the reads
 * return rows as maps, and the deletes return the number of rows removed. Any failure is rethrown
 * as a JCSRuntimeException whose message holds the stack trace text.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamJobStatusHistory;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobStatusHistoryDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose only field is the injected dbUtil, so no state is kept between
 * calls and each method works on its own connection.
 */
@Repository
public class DBStreamJobStatusHistory extends AbstractAPI<StreamJobStatusHistoryDTO> implements IDBStreamJobStatusHistory {

    /**
     * Supplies the SELECT and DELETE builders and executeSELECT, which takes the connection, the
     * SQL and the values for its placeholders.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Insert a stream-job status into DB table, the key column "logid" is populated using auto-increment
     */
    @Override
    public int insert(Map<String, Object> record) throws JCSRuntimeException {
        // The names are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and remove on it would throw UnsupportedOperationException.
        List<String> list = new ArrayList<String>(Arrays.asList(JOBSTATUSHISTORY_COLUMN_NAMES));
        // The INSERT gets no value for logid and logtime; logid is then read back as the generated
        // key.
        list.remove("logid");
        list.remove("logtime");
        String[] array = list.toArray(new String[list.size()]);
        String sqltext = DBUtility.getINSERTStatement("streamjob.jobstatushistory",array);

        PreparedStatement ps = null;
        ResultSet rs = null;
        int logid = -1; // auto-generated key

        try(Connection con = this.getConnection()) {
            
        	ps = con.prepareStatement(sqltext, Statement.RETURN_GENERATED_KEYS);
            // Values come from positions 1, 2, 3 and 5 of the full array, skipping 0 and 4, so
            // they match the four placeholders only while logid and logtime sit at positions 0 and
            // 4; reordering the array would put values into the wrong columns.
            ps.setString(1, (String)record.get(JOBSTATUSHISTORY_COLUMN_NAMES[1]));
            ps.setString(2, (String)record.get(JOBSTATUSHISTORY_COLUMN_NAMES[2]));
            ps.setString(3, (String)record.get(JOBSTATUSHISTORY_COLUMN_NAMES[3]));
            ps.setString(4, (String)record.get(JOBSTATUSHISTORY_COLUMN_NAMES[5]));
            ps.executeUpdate();

            // If the driver returns no key row, logid stays -1 and that is what the caller gets.
            rs = ps.getGeneratedKeys();
            if (rs.next()) {
            	logid = rs.getInt(1);
            }

            return logid;
            
        } catch(Exception e) {
            // Cast errors and SQL errors are both caught here, so callers only ever see
            // JCSRuntimeException from this method.
            throw new JCSRuntimeException("Insert jobStatusHistory failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            // Closing errors are swallowed so that they cannot replace the returned value or the
            // exception already thrown.
            if(ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {}
        }
    }

    /**
     * Get all stream-job status from DB table
     */
    @Override
    public List<Map<String, Object>> getAll() throws JCSRuntimeException {
        String sqltext = DBUtility.getSELECTStatement("streamjob.jobstatushistory",JOBSTATUSHISTORY_COLUMN_NAMES);

        try(Connection con = this.getConnection()) {
        	
            // No WHERE clause is added, so every row of the table is returned.
            return dbUtil.executeSELECT(con, sqltext);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get all jobStatusHistory failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Get the stream-job status history from DB table matching the given jobuid and brokeruid
     */
    @Override
    public List<Map<String, Object>> getRecords(String jobuid, String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatushistory", JOBSTATUSHISTORY_COLUMN_NAMES);
        // A row is returned only when both values match; jobuid and brokeruid are passed below in
        // the same order as the placeholders.
        builder.append(" WHERE jobuid = ? AND brokeruid = ?");

        try(Connection con = this.getConnection()) {
        	
            return dbUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get jobStatusHistory failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByBroker(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatushistory", JOBSTATUSHISTORY_COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");

        try(Connection con = this.getConnection()) {
        	
            return dbUtil.executeSELECT(con, builder.toString(), brokeruid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get jobStatusHistory by broker failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.jobstatushistory", JOBSTATUSHISTORY_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? ");

        try(Connection con = this.getConnection()) {
        	
            return dbUtil.executeSELECT(con, builder.toString(), jobuid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get jobStatusHistory by job failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public int delete(Integer logid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
        builder.append(" WHERE logid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            // setInt unboxes logid, so a null argument throws NullPointerException, which the
            // catch below wraps.
            s.setInt(1, logid);
            // Gives 1 when a row with that logid existed and 0 when none did.
            return s.executeUpdate();
            
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove jobStatusHistory by logid failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByStreamJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
        builder.append(" WHERE jobuid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            s.setString(1, jobuid);
            // Removes every history row of the job, so the count can be any number from zero up.
            return s.executeUpdate();
            
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove jobStatusHistory by job failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByBroker(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
        builder.append(" WHERE brokeruid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            s.setString(1, brokeruid);
            return s.executeUpdate();
            
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove jobStatusHistory by broker failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByTime(Date logtime) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe. The pattern
        // has a four-digit year and second precision, so the milliseconds of logtime are dropped.
        SimpleDateFormat sdft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatTime = sdft.format(logtime);

        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.jobstatushistory");
        // The comparison is strict, so a row logged in the same second as logtime is kept.
        builder.append(" WHERE logtime < '" + formatTime + "' ");

        Statement s = null;
        try(Connection con = this.getConnection()) {
        	
            // A plain Statement is used because the time is written into the SQL text as a
            // literal, leaving no placeholders to bind.
            s = con.createStatement();
            return s.executeUpdate(builder.toString());
            
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove jobStatusHistory by time failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

} // End of class
