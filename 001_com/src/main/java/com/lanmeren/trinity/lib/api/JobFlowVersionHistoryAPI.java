/*
 * Read-only access to a job flow's version history in two forms. One form returns raw maps from
 * IHelpDAO with keys lower-cased by the inherited convertMapsKeyToLowerCase; the other returns
 * DTOs built from IDBJobFlowVersionHistory rows. Both reject a non-UUID flow UID before querying.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.db.IDBJobFlowVersionHistory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowVersionHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API for jobflowversionhistory
 */
@Service
public class JobFlowVersionHistoryAPI extends AbstractAPI<JobFlowVersionHistoryDTO> {

    @Autowired
    private IDBJobFlowVersionHistory dbJobFlowVersionHistory;

    @Autowired
    private IHelpDAO helpDAO;

    /**
     * Returns plain maps rather than DTOs. No connection is opened here; IHelpDAO is called with
     * the flow UID alone.
     */
    public List<Map<String, Object>> getHistoriesExByJobFlowUid(String jobFlowUid) throws Exception {
        if (!StrUtil.checkUUID(jobFlowUid))
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        return convertMapsKeyToLowerCase(helpDAO.getDBJobFlowVersionHistoryRecordsEx(jobFlowUid));
    }

    public List<JobFlowVersionHistoryDTO> getHistoriesByJobFlowUid(String jobFlowUid) throws SQLException {
        if (!StrUtil.checkUUID(jobFlowUid))
            throw new JCSRuntimeException("Invalid value of jobflowuid : " + jobFlowUid);
        // The connection comes from ConnectionUtil and stays open only until the records are
        // converted.
        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbJobFlowVersionHistory.getRecords(connection, jobFlowUid, records);
            return convertToDTOs(records);
        }
    }
}
