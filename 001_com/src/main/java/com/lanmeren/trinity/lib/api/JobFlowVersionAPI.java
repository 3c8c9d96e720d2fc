/*
 * Reads job flow version records and handles flows whose versions remain after the flow was
 * deleted. getJobFlowVersion loads one version by UUID. The deleted-flow methods get flow UIDs
 * from dbJobFlowVersion, then either build restore items from each flow's ordered records or pass
 * the UID list to IVersionControl for deletion.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBJobFlowVersion;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobFlowVersionDTO;
import com.lanmeren.trinity.web.model.RestoreItemDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API for jobflowversion
 */
@Service
public class JobFlowVersionAPI extends AbstractAPI<JobFlowVersionDTO> {

    @Autowired
    private IDBJobFlowVersion dbJobFlowVersion;

    @Autowired
    private IVersionControl versionControl;

    /**
     * There is no existence check after the lookup; whatever map the DB layer fills, possibly
     * empty, is passed to convertToDTO.
     */
    public JobFlowVersionDTO getJobFlowVersion(String jobFlowVersionUid) throws SQLException {
        if (!StrUtil.checkUUID(jobFlowVersionUid))
            throw new JCSRuntimeException("Invalid value of jobflowversionuid : " + jobFlowVersionUid);

        try (Connection connection = getConnection()) {
            final Map<String, Object> record = new HashMap<>();
            dbJobFlowVersion.getRecord(connection, jobFlowVersionUid, record);
            return convertToDTO(record);
        }
    }

    /**
     * Each UID from the deleted-flow lookup needs at least one record from getRecordsByOrder. Name
     * and description come from the first record, and get(0) on an empty Vector throws.
     */
    public List<RestoreItemDTO> getJobFlowVersionWasDelete() throws SQLException {
        List<RestoreItemDTO> retList = new ArrayList<>();

        try (Connection connection = getConnection()){
            ArrayList<String> uidList = new ArrayList<>();
            dbJobFlowVersion.getRecordsByDeleteJobUID(connection, uidList);
            for (String jobuid : uidList) {
                Vector<Map<String, Object>> records = new Vector<>();
                dbJobFlowVersion.getRecordsByOrder(connection, jobuid, records);
                final String jobnameItem = (String) records.get(0).get("FlowName");
                final String descriptionItem = (String) records.get(0).get("Description");

                RestoreItemDTO dto = new RestoreItemDTO();
                dto.setName(jobnameItem);
                dto.setUid(jobuid);
                dto.setDescription(descriptionItem);
                // The fixed type "flow" marks these restore items as job flows.
                dto.setType("flow");
                retList.add(dto);
            }
        }

        return retList;
    }

    /**
     * Collects every deleted-flow UID and hands the whole list to versionControl in one call.
     */
    public void cleanupFlowVersionWasDelete() throws Exception {
        try (Connection connection = getConnection()){
            ArrayList<String> uidList = new ArrayList<>();
            dbJobFlowVersion.getRecordsByDeleteJobUID(connection, uidList);
            versionControl.deleteJobFlowVersion(uidList);
        }
    }

    /**
     * Unlike cleanupFlowVersionWasDelete, this does no lookup; the caller chooses which flow UIDs'
     * versions are deleted.
     */
    public void cleanupFlowVersionWasDeleteByList(ArrayList<String> uidList) throws Exception {
        try (Connection connection = getConnection()){
            versionControl.deleteJobFlowVersion(uidList);
        }
    }
}
