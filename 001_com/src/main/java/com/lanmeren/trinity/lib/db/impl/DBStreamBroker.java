/*
 * Stores the streamjob.broker table and checks whether a broker answers over HTTPS. Unlike the
 * role classes, each method opens its own connection with the inherited getConnection in
 * try-with-resources, so callers pass no connection and nothing stays open between calls. Any
 * failure, SQL or not, becomes a JCSRuntimeException whose message carries stack trace text from
 * LogHelper. getBrokerAlive reuses getRecord and the inherited convertToDTO to find the broker
 * address, hands the request to the injected IHttpNotifyManagement and turns its result map into a
 * pass or fail with a message.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.http.IHttpNotifyManagement;
import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.api.streamjob.LogHelper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBStreamBroker;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.streamjob.BrokerDTO;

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
public class DBStreamBroker extends AbstractAPI<BrokerDTO> implements IDBStreamBroker {
    /**
     * Supplies the SELECT and DELETE builders and the SELECT runner that returns rows as a list of
     * maps.
     */
    @Autowired
    private StreamDBUtil dbUtil;
    /**
     * Sends the liveness request built in getBrokerAlive.
     */
    @Autowired
    private IHttpNotifyManagement httpNotifyManagement;

    /**
     * Binds all eight BROKER_COLUMN_NAMES entries by position; entry 6 is the only integer and is
     * unboxed from Integer, so a null there throws NullPointerException, which surfaces as
     * JCSRuntimeException.
     */
    @Override
    public int insert(Map<String, Object> record) throws JCSRuntimeException {
        String sqltext = DBUtility.getINSERTStatement("streamjob.broker", BROKER_COLUMN_NAMES);
        PreparedStatement s = null;
        int ret;
        // The connection closes when this block exits, before the finally below closes the
        // statement.
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(sqltext); 
            s.setString(1, (String) record.get(BROKER_COLUMN_NAMES[0]));
            s.setString(2, (String) record.get(BROKER_COLUMN_NAMES[1]));
            s.setString(3, (String) record.get(BROKER_COLUMN_NAMES[2]));
            s.setString(4, (String) record.get(BROKER_COLUMN_NAMES[3]));
            s.setString(5, (String) record.get(BROKER_COLUMN_NAMES[4]));
            s.setString(6, (String) record.get(BROKER_COLUMN_NAMES[5]));
            s.setInt(7, (Integer) record.get(BROKER_COLUMN_NAMES[6]));
            s.setString(8, (String) record.get(BROKER_COLUMN_NAMES[7]));
            ret = s.executeUpdate();
            return ret;
        } catch (Exception e) {
            throw new JCSRuntimeException("Insert broker failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    @Override
    public List<Map<String, Object>> getAllRecords() throws JCSRuntimeException {
        String sqltext = DBUtility.getSELECTStatement("streamjob.broker", BROKER_COLUMN_NAMES);
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, sqltext);
            return recordList;
        } catch (Exception e) {
            throw new JCSRuntimeException("Get all brokers failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Returns the first matching row, or a new empty map when brokeruid matches nothing.
     */
    @Override
    public Map<String, Object> getRecord(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
        builder.append(" WHERE brokeruid = ? ");
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(),
                    new Object[] { brokeruid });
            return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
        } catch (Exception e) {
            throw new JCSRuntimeException("Get broker failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Fetches several brokers with a single IN query, one placeholder per uid.
     */
    @Override
    public List<Map<String, Object>> getRecordsByUids(Set<String> brokeruids) throws JCSRuntimeException {
        // An empty set returns at once, since an empty IN list is not valid SQL.
        if (brokeruids.isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
        builder.append(" WHERE brokeruid IN (");
        // For three uids this appends ?,?,?, and the next line cuts the trailing comma to give IN
        // (?,?,?); the parameters come from toArray over the same set, so their count and order
        // match the placeholders.
        brokeruids.forEach((brokeruid) -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");
        try (final Connection con = getConnection();) {
            List<Map<String, Object>> recordList = dbUtil.executeSELECT(con, builder.toString(),
                    brokeruids.toArray());
            return recordList;
        } catch (Exception e) {
            throw new JCSRuntimeException("Get brokers failed! " + LogHelper.getInstance().getStackTrace(e));
        }
    }

    /**
     * Updates every column except entry 0: entries 1 through 7 fill the first seven placeholders
     * and brokeruid the eighth, so the statement from getUPDATEStatement must list those columns
     * in that order with the key last.
     */
    @Override
    public int edit(String brokeruid, Map<String, Object> record) throws JCSRuntimeException {
        String sqlText = DBUtility.getUPDATEStatement("streamjob.broker", BROKER_COLUMN_NAMES, 1);
        PreparedStatement s = null;
        int ret;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(sqlText);
            s.setString(1, (String) record.get(BROKER_COLUMN_NAMES[1]));
            s.setString(2, (String) record.get(BROKER_COLUMN_NAMES[2]));
            s.setString(3, (String) record.get(BROKER_COLUMN_NAMES[3]));
            s.setString(4, (String) record.get(BROKER_COLUMN_NAMES[4]));
            s.setString(5, (String) record.get(BROKER_COLUMN_NAMES[5]));
            s.setInt(6, (Integer) record.get(BROKER_COLUMN_NAMES[6]));
            s.setString(7, (String) record.get(BROKER_COLUMN_NAMES[7]));
            s.setString(8, brokeruid);
            ret = s.executeUpdate();
            s.clearParameters();
            return ret;
        } catch (Exception e) {
            throw new JCSRuntimeException("Edit broker failed! " + LogHelper.getInstance().getStackTrace(e));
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
     * Returns the number of rows removed, 0 for an unknown uid.
     */
    @Override
    public int delete(String brokeruid) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getDeleteSQLBuilder("streamjob.broker");
        builder.append(" WHERE brokeruid = ? ");
        PreparedStatement s = null;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(builder.toString());
            s.setString(1, brokeruid);
            return s.executeUpdate();
        } catch (Exception e) {
            throw new JCSRuntimeException("Remove broker failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    @Override
    public Map<String, Object> getBrokerAlive(String brokeruid) throws JCSRuntimeException {
        BrokerDTO brokerDTO = this.convertToDTO(this.getRecord(brokeruid));
        Map<String, Object> retMap = new HashMap<>();
        Map<String, Object> httpData = new HashMap<String, Object>();
        httpData.put("url", "https://" + brokerDTO.brokerip + ":5000/home");
        httpData.put("httpMethod", "GET");
        httpData.put("encode", "UTF-8");
        httpData.put("proxy", new HashMap<String, Object>());
        httpData.put("timeOut", "3000");
        httpData.put("head", new HashMap<String, Object>());
        System.out.println("httpData:" + httpData);
        Map<String, String> resultMap = httpNotifyManagement.sendHttpNotify(httpData);
        // A response map without a result entry throws NullPointerException here, and that is not
        // wrapped in JCSRuntimeException.
        String result = resultMap.get("result").toString();

        // A result of 0 means the request went through; the broker only passes when the HTTP code
        // is exactly 200, any other code fails, and any other result fails with the errMes text.
        if ("0".equals(result)) {
            String httpCode = resultMap.get("httpCode").toString();
            if ("200".equals(httpCode)) {
                retMap.put("result", true);
                retMap.put("msg", "Test Success \n http response code:" + httpCode + " \n response message:"
                        + resultMap.get("httpMes").toString());
            } else {
                retMap.put("result", false);
                retMap.put("msg", "Test fail \n http response code:" + httpCode);
            }
        } else {
            retMap.put("result", false);
            retMap.put("msg", "Test fail \n error: " + resultMap.get("errMes").toString());
        }
        System.out.println("retMap:" + retMap);
        return retMap;
    }

    /**
     * Runs the SELECT and reports whether any row carries this brokername, looking only at the
     * first row; the result set is closed before the statement.
     */
    public boolean isNameExisting(String brokername) throws JCSRuntimeException {
        StringBuilder builder = dbUtil.getSelectSQLBuilder("streamjob.broker", BROKER_COLUMN_NAMES);
        builder.append(" WHERE brokername = ? ");
        PreparedStatement s = null;
        ResultSet r = null;
        try (final Connection con = getConnection();) {
            s = con.prepareStatement(builder.toString());
            s.setString(1, brokername);
            r = s.executeQuery();
            if (r.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            throw new JCSRuntimeException("Check name existing failed! " + LogHelper.getInstance().getStackTrace(e));
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (SQLException sqle) {
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }
}
