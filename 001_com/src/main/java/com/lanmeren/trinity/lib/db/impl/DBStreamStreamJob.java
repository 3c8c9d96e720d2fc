/*
 * Stores and reads stream job rows in the streamjob.streamjob table, where each row is a map keyed
 * by the entries of STREAMJOB_COLUMN_NAMES. Each method opens its own connection through
 * getConnection and closes it with try-with-resources. Reads build their SELECT text through the
 * injected StreamDBUtil and run it there. Writes bind parameters directly on a PreparedStatement.
 * Every failure is rethrown as JCSRuntimeException with the stack trace text from LogHelper. The
 * order of STREAMJOB_COLUMN_NAMES drives both the generated SQL and the parameter positions, so
 * the two must stay aligned.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamStreamJob;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.StreamJobDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamStreamJob extends AbstractAPI<StreamJobDTO> implements IDBStreamStreamJob {

    /**
     * Helper that builds SELECT and DELETE text and runs parameterised queries; it is used by the
     * read methods, getRecord and delete.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public int insert(Map<String,Object> record) throws JCSRuntimeException{

        // Column i of STREAMJOB_COLUMN_NAMES goes to placeholder i+1, so all fifteen columns are
        // bound in array order.
        String sqltext = DBUtility.getINSERTStatement("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        PreparedStatement s = null;

        try (Connection con = getConnection()) {
            s = con.prepareStatement(sqltext);

            s.setString(1, (String) record.get(STREAMJOB_COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(STREAMJOB_COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(STREAMJOB_COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(STREAMJOB_COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(STREAMJOB_COLUMN_NAMES[4]));
            s.setString(6, (String) record.get(STREAMJOB_COLUMN_NAMES[5]));
            // Indexes 6, 7, 12 and 13 are cast to Integer and unboxed. A missing or null value
            // there raises NullPointerException, and a value of the wrong type raises
            // ClassCastException. The catch below turns both into JCSRuntimeException.
            s.setInt(7, (Integer) record.get(STREAMJOB_COLUMN_NAMES[6]));
            s.setInt(8, (Integer) record.get(STREAMJOB_COLUMN_NAMES[7]));
            s.setString(9, (String) record.get(STREAMJOB_COLUMN_NAMES[8]));
            s.setString(10, (String) record.get(STREAMJOB_COLUMN_NAMES[9]));
            s.setString(11, (String) record.get(STREAMJOB_COLUMN_NAMES[10]));
            s.setString(12, (String) record.get(STREAMJOB_COLUMN_NAMES[11]));
            s.setInt(13, (Integer) record.get(STREAMJOB_COLUMN_NAMES[12]));
            s.setInt(14, (Integer) record.get(STREAMJOB_COLUMN_NAMES[13]));
            s.setString(15, (String) record.get(STREAMJOB_COLUMN_NAMES[14]));

            // Returns the row count that the driver reports for the insert.
            int ret = s.executeUpdate();
            return ret;
        }
        catch (Exception e) {
            // Catching Exception, not just SQLException, also wraps the cast and unboxing errors
            // from the binding above.
            throw new JCSRuntimeException("Insert streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }finally {
            // The statement is closed in finally, and any error from close is dropped, so it can
            // neither replace the returned count nor replace the wrapped exception.
            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException{

        // No WHERE or ORDER BY clause, so every row comes back in whatever order the database
        // returns them.
        String sqltext = DBUtility.getSELECTStatement("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        try (Connection con = getConnection()) {
            return dbUtil.executeSELECT(con, sqltext);
        }
        catch (Exception e) {
            throw new JCSRuntimeException("Get all streamJobs failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public Map<String, Object> getRecord(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        builder.append(" WHERE jobuid = ? ");

        try (Connection con = getConnection()) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(), jobuid);
            // When nothing matches, the caller gets an empty map rather than null. If several rows
            // share the jobuid, only the first is returned.
            return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
        }catch (Exception e) {
            throw new JCSRuntimeException("Get streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public List<Map<String, Object>> getRecordsByUids(Set<String> jobuids) throws JCSRuntimeException {
        // An empty IN list would produce invalid SQL
        if (jobuids.isEmpty()) {
            // Returns a new list without touching the database. A null set is not checked: the
            // isEmpty call throws NullPointerException before the try, so that exception is not
            // wrapped.
            return new ArrayList<>();
        }

        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        builder.append(" WHERE jobuid IN (");

        // Adds one placeholder per uid and ignores the uid itself. For 3 uids this appends
        // "?,?,?,".
        jobuids.forEach(brokeruid -> builder.append("?,"));
        // Drops the trailing comma, which gives " WHERE jobuid IN (?,?,?);" for 3 uids. The empty
        // check above guarantees there is at least one comma to remove.
        builder.setLength(builder.length() - 1);
        builder.append(");");

        try (Connection con = getConnection()) {
            // The array length matches the placeholder count. Every placeholder is the same, so
            // the set's iteration order does not matter.
            return dbUtil.executeSELECT(con, builder.toString(), jobuids.toArray());
        }catch (Exception e) {
            throw new JCSRuntimeException("Get streamJobs failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Get streamjob records from given category
     * @param categoryuid
     * @return
     */
    @Override
    public List<Map<String, Object>> getRecordsByCategory(String categoryuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        // Returns every row in the category, with no ordering.
        builder.append(" WHERE categoryuid = ? ");

        try (Connection con = getConnection()) {
            return dbUtil.executeSELECT(con, builder.toString(), categoryuid);
        }catch (Exception e) {
            throw new JCSRuntimeException("Get streamJob by categoryuid failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    @Override
    public int edit(String jobuid, Map<String,Object> record) throws JCSRuntimeException {

        // The binding below assumes this statement sets the columns at array indexes 1 through 14
        // in order and ends with one key placeholder. The record's value at index 0 is never
        // bound, and the jobuid argument supplies the key.
        String sqlText = DBUtility.getUPDATEStatement("streamjob.streamjob", STREAMJOB_COLUMN_NAMES, 1);
        PreparedStatement s = null;

        try (Connection con = getConnection()) {
            s = con.prepareStatement(sqlText);

            s.setString(1, (String) record.get(STREAMJOB_COLUMN_NAMES[1]));
            s.setString(2, (String) record.get(STREAMJOB_COLUMN_NAMES[2]));
            s.setString(3, (String) record.get(STREAMJOB_COLUMN_NAMES[3]));
            s.setString(4, (String) record.get(STREAMJOB_COLUMN_NAMES[4]));
            s.setString(5, (String) record.get(STREAMJOB_COLUMN_NAMES[5]));
            s.setInt(6, (Integer) record.get(STREAMJOB_COLUMN_NAMES[6]));
            s.setInt(7, (Integer) record.get(STREAMJOB_COLUMN_NAMES[7]));
            s.setString(8, (String) record.get(STREAMJOB_COLUMN_NAMES[8]));
            s.setString(9, (String) record.get(STREAMJOB_COLUMN_NAMES[9]));
            s.setString(10, (String) record.get(STREAMJOB_COLUMN_NAMES[10]));
            s.setString(11, (String) record.get(STREAMJOB_COLUMN_NAMES[11]));
            s.setInt(12, (Integer) record.get(STREAMJOB_COLUMN_NAMES[12]));
            s.setInt(13, (Integer) record.get(STREAMJOB_COLUMN_NAMES[13]));
            s.setString(14, (String) record.get(STREAMJOB_COLUMN_NAMES[14]));
            // The last placeholder takes the jobuid argument, not any value from the record.
            s.setString(15, jobuid);

            // The count is 0 when no row has this jobuid, so the caller can detect a missing job.
            int ret = s.executeUpdate();
            s.clearParameters();
            return ret;
        }
        catch(Exception e){
            throw new JCSRuntimeException("Edit streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }

    @Override
    public int delete(String jobuid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.streamjob");
        // Removes every row with this jobuid and returns how many were removed, which is 0 when
        // the jobuid is absent.
        builder.append(" WHERE jobuid = ? ");

        PreparedStatement s = null;

        try (Connection con = getConnection()) {
            s = con.prepareStatement(builder.toString());
            s.setString(1, jobuid);

            return s.executeUpdate();
        }
        catch (Exception e) {
            throw new JCSRuntimeException("Remove streamJob failed! " + LogHelper.getInstance().getStackTrace(e));
        }finally {

            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Check if the name of the streamjob is exists in the table
     *
     * @param categoryuid
     * @param jobname
     * @return
     */
    @Override
    public boolean isNameExisting(String categoryuid, String jobname) throws JCSRuntimeException {
        // Full rows are selected but only their presence is tested. The same name in a different
        // category does not count as existing.
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.streamjob", STREAMJOB_COLUMN_NAMES);
        builder.append(" WHERE categoryuid = ? AND jobname = ? ");

        PreparedStatement s = null;
        ResultSet r = null;
        try (Connection con = getConnection()) {
            s = con.prepareStatement(builder.toString());
            s.setString(1, categoryuid);
            s.setString(2, jobname);

            r = s.executeQuery();

            // Check if the name exists
            if (r.next()) {
                return true;
            }

            return false;

        }catch (Exception e ) {
            throw new JCSRuntimeException("Check name existing failed! " + LogHelper.getInstance().getStackTrace(e));
        }finally {
            // The result set is closed before its statement, and any close error is ignored.
            if (r != null) {
                try {
                    r.close();
                }
                catch (SQLException e) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                }
                catch (SQLException e) {
                }
            }
        }
    }
}
