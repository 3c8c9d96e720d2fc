/*
 * Stores and reads rows of the streamjob.publishjob table, where a row is picked by the pair
 * jobuid and brokeruid. Each method opens its own connection. SQL comes from
 * PUBLISHJOB_COLUMN_NAMES, either through DBUtility or through a dbUtil builder with a WHERE
 * clause appended. Values are bound by their position in that array. Reads return rows as maps,
 * and writes return the count of rows affected. Any failure is rethrown as a JCSRuntimeException
 * with the stack trace text in its message.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamPublishJob;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.PublishJobDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamPublishJob extends AbstractAPI<PublishJobDTO> implements IDBStreamPublishJob {

    /**
     * Gives the SELECT and DELETE builders and executeSELECT, which takes the connection, the SQL
     * and the placeholder values.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public int insert(Map<String, Object> record) throws JCSRuntimeException {
        // Every name in PUBLISHJOB_COLUMN_NAMES is part of the INSERT. The seven bindings below
        // read positions 0 to 6, so the array must hold exactly these seven names in this order.
        String sqltext = DBUtility.getINSERTStatement("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(sqltext);
            // Positions 2, 4 and 6 must hold Integer values: a null one throws
            // NullPointerException when unboxed and a wrong type throws ClassCastException, and
            // both are wrapped by the catch.
            s.setString(1, (String)record.get(PUBLISHJOB_COLUMN_NAMES[0]));
            s.setString(2, (String)record.get(PUBLISHJOB_COLUMN_NAMES[1]));
            s.setInt(3, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[2]));
            s.setString(4, (String)record.get(PUBLISHJOB_COLUMN_NAMES[3]));
            s.setInt(5, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[4]));
            s.setString(6, (String)record.get(PUBLISHJOB_COLUMN_NAMES[5]));
            s.setInt(7, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[6]));
            
            int ret = s.executeUpdate();
            return ret;
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Insert publishJob failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public Map<String, Object> getRecord(String jobuid, String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? AND brokeruid = ? ");

        try(Connection con = this.getConnection()){
        	
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), jobuid, brokeruid);
            // Gives an empty map, never null, when the pair has no row; if several rows match,
            // only the first is returned.
            return recordList.size() < 1 ? (new HashMap<String, Object>()) : recordList.get(0);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get publishJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
        String sqltext = DBUtility.getSELECTStatement("streamjob.publishjob",PUBLISHJOB_COLUMN_NAMES);

        try(Connection con = this.getConnection()){
        	
            // No WHERE clause is added, so every publish job row is returned.
            return dbUtil.executeSELECT(con, sqltext);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get all publishJobs failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? ");

        try(Connection con = this.getConnection()){
        	
            return dbUtil.executeSELECT(con, builder.toString(), jobuid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get publishJobs by streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByBroker(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");

        try(Connection con = this.getConnection()){
        	
            // Returns every row for the broker, across all jobs.
            return dbUtil.executeSELECT(con, builder.toString(), brokeruid);
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Get publishJobs by streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public int edit(String jobuid, String brokeruid, Map<String, Object> record) throws JCSRuntimeException {
        // The UPDATE is built from the full column list with the argument 2, and the bindings
        // below fill its placeholders in a fixed order.
        String sqlText = DBUtility.getUPDATEStatement("streamjob.publishjob", PUBLISHJOB_COLUMN_NAMES, 2);

        PreparedStatement s = null;
        try(Connection con = this.getConnection()){
        	
            s = con.prepareStatement(sqlText);
            // The five values from positions 2 to 6 are bound first and the two key arguments
            // last, so positions 0 and 1 of the record are never read; the row is found by the
            // jobuid and brokeruid arguments alone.
            s.setInt(1, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[2]));
            s.setString(2, (String)record.get(PUBLISHJOB_COLUMN_NAMES[3]));
            s.setInt(3, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[4]));
            s.setString(4, (String)record.get(PUBLISHJOB_COLUMN_NAMES[5]));
            s.setInt(5, (Integer)record.get(PUBLISHJOB_COLUMN_NAMES[6]));
            s.setString(6, jobuid);
            s.setString(7, brokeruid);

            // Gives 0 when no row has this jobuid and brokeruid pair, so nothing is changed.
            int ret = s.executeUpdate();
            s.clearParameters();
            return ret;
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Edit publishJob failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int delete(String jobuid, String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.publishjob");
        // Only the row for this exact pair is removed, so the result is 0 or the number of rows
        // sharing the pair.
        builder.append(" WHERE jobuid = ? AND brokeruid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            s.setString(1, jobuid);
            s.setString(2, brokeruid);

            return s.executeUpdate();
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Remove publishJob failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByJob(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.publishjob");
        builder.append(" WHERE jobuid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            s.setString(1, jobuid);
            // Removes the rows of the job for every broker and returns how many were removed.
            return s.executeUpdate();
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Remove publishJob by streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

    @Override
    public int deleteByBroker(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.publishjob");
        builder.append(" WHERE brokeruid = ? ");

        PreparedStatement s = null;
        try(Connection con = this.getConnection()) {
        	
            s = con.prepareStatement(builder.toString());
            s.setString(1, brokeruid);
            // Removes the rows of the broker for every job and returns how many were removed.
            return s.executeUpdate();
            
        } catch(Exception e) {
            throw new JCSRuntimeException("Remove publishJob by brokeruid failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if(s != null)
                try {
                    s.close();
                } catch (SQLException e) {}
        }
    }

} // End of class
