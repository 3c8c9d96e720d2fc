/*
 * Stores rows of streamjob.brokerstatus, keyed by broker uid, with the same per-call connection
 * and JCSRuntimeException wrapping as the broker table access. Insert and edit build their SQL
 * from BROKERSTATUS_COLUMN_NAMES minus lastupdatetime, so neither statement writes that column.
 * Reads and deletes use the full column list and the injected StreamDBUtil.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamBrokerStatus;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.BrokerStatusDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBStreamBrokerStatus extends AbstractAPI<BrokerStatusDTO> implements IDBStreamBrokerStatus {
    /**
     * Provides the SELECT and DELETE builders and runs SELECTs into lists of row maps.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    @Override
    public int insert(Map<String, Object> record) throws JCSRuntimeException {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList throws
        // UnsupportedOperationException on remove.
        List<String> list = new ArrayList<String>(Arrays.asList(BROKERSTATUS_COLUMN_NAMES));
        // lastupdatetime is not written by this statement
        list.remove("lastupdatetime");
        String[] array = list.toArray(new String[list.size()]);

        String sqltext = DBUtility.getINSERTStatement("streamjob.brokerstatus", array);
        PreparedStatement s = null;
        int ret;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(sqltext);
            // Binds entries 0, 1 and 3 and skips entry 2, so the three placeholders match the
            // reduced column array only while lastupdatetime is entry 2 of
            // BROKERSTATUS_COLUMN_NAMES; if it moves, values land in the wrong columns.
            s.setString(1, (String) record.get(BROKERSTATUS_COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(BROKERSTATUS_COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(BROKERSTATUS_COLUMN_NAMES[3]));

            ret = s.executeUpdate();
            return ret;
        } catch (Exception e) {
            throw new JCSRuntimeException("Insert brokerStatus failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /**
     * Reads every status row with all columns, lastupdatetime included.
     */
    @Override
    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
        String sqltext = DBUtility.getSELECTStatement("streamjob.brokerstatus", BROKERSTATUS_COLUMN_NAMES);
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, sqltext);
            return recordList;
        } catch (Exception e) {
            throw new JCSRuntimeException("Get all brokerStatus failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Keyed by brokeruid like the broker table; an unknown uid gives a new empty map, several
     * matches give the first.
     */
    @Override
    public Map<String, Object> getRecord(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.brokerstatus", BROKERSTATUS_COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(),
                    new Object[] { brokeruid });
            return recordList.size() < 1 ? new HashMap<String, Object>() : recordList.get(0);
        } catch (Exception e) {
            throw new JCSRuntimeException("Get brokerStatus failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Same IN-list build as the broker lookup: an empty set returns an empty list without a query,
     * and three uids give IN (?,?,?) bound in the set's own iteration order.
     */
    @Override
    public List<Map<String, Object>> getRecordsByUids(Set<String> brokeruids) throws JCSRuntimeException {
        if (brokeruids.isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.brokerstatus", BROKERSTATUS_COLUMN_NAMES);
        builder.append(" WHERE brokeruid IN (");
        brokeruids.forEach((brokeruid) -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(),
                    brokeruids.toArray());
            return recordList;
        } catch (Exception e) {
            throw new JCSRuntimeException(
                    "Get brokerStatus by multiple uids failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Writes entries 1 and 3 into the first two placeholders and brokeruid into the third, so the
     * statement built from the reduced column array must hold exactly two SET placeholders
     * followed by the key.
     */
    @Override
    public int edit(String brokeruid, Map<String, Object> record) throws JCSRuntimeException {
        List<String> list = new ArrayList<String>(Arrays.asList(BROKERSTATUS_COLUMN_NAMES));
        
        // lastupdatetime is not written by this statement
        list.remove("lastupdatetime");
        String[] columnAry = list.toArray(new String[list.size()]);
        String sqlText = DBUtility.getUPDATEStatement("streamjob.brokerstatus", columnAry, 1);

        PreparedStatement s = null;
        int ret;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(sqlText);

            s.setString(1, (String) record.get(BROKERSTATUS_COLUMN_NAMES[1]));
            s.setString(2, (String) record.get(BROKERSTATUS_COLUMN_NAMES[3]));

            s.setString(3, brokeruid);
            ret = s.executeUpdate();
            s.clearParameters();
            return ret;
        } catch (Exception e) {
            throw new JCSRuntimeException("Edit brokerStatus failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }

    }

    /**
     * Deletes a broker's status row and returns the rows removed; the streamjob.broker row is left
     * in place.
     */
    @Override
    public int delete(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.brokerstatus");
        builder.append(" WHERE brokeruid = ? ");
        PreparedStatement s = null;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(builder.toString());
            s.setString(1, brokeruid);
            return s.executeUpdate();
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove brokerStatus failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

}
