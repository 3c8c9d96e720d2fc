/*
 * Returns a job's version history in two shapes, each after checking that the job uid is a valid
 * UUID. getHistoriesExByJobUid returns the extended rows from IHelpDAO as plain maps whose keys
 * pass through convertMapsKeyToLowerCase. getHistoriesByJobUid reads IDBJobVersionHistory rows and
 * converts them to DTOs, taking its connection from ConnectionUtil and closing it with
 * try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IHelpDAO;
import com.lanmeren.trinity.lib.db.IDBJobVersionHistory;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobVersionHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobVersionHistoryAPI extends AbstractAPI<JobVersionHistoryDTO> {

    @Autowired
    private IDBJobVersionHistory dbJobVersionHistory;

    @Autowired
    private IHelpDAO helpDAO;

    public List<Map<String, Object>> getHistoriesExByJobUid(String jobUid) throws Exception {

        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }

        // Callers get maps rather than DTOs, so they read each column by its lower-cased key.
        return convertMapsKeyToLowerCase(helpDAO.getDBJobVersionHistoryRecordsEx(jobUid));
    }

    public List<JobVersionHistoryDTO> getHistoriesByJobUid(String jobUid) throws SQLException {

        if (!StrUtil.checkUUID(jobUid)) {
            throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>(); 
            // The DB layer fills the supplied vector, which is then converted to DTOs.
            dbJobVersionHistory.getRecords(connection, jobUid, records);

            return convertToDTOs(records);
        }
    }
}
