/*
 * Reads single job versions and lists or purges the versions of jobs that have been deleted. Reads
 * go through IDBJobVersion on a connection from the inherited getConnection, and purges hand a
 * list of job uids to IVersionControl.deleteJobVersion. The listing and the full cleanup both
 * start from the same getRecordsByDeleteJobUID query, so the listing shows what the cleanup would
 * remove at that moment.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IVersionControl;
import com.lanmeren.trinity.db.IDBJobVersion;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobVersionDTO;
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

@Service
public class JobVersionAPI extends AbstractAPI<JobVersionDTO> {

    @Autowired
    private IDBJobVersion dbJobVersion;
    
    @Autowired
    private IVersionControl versionControl;

    /**
     * There is no existence check: the record map goes to convertToDTO whether or not a row was
     * found.
     */
    public JobVersionDTO getJobVersion(String jobVersionUid) throws SQLException {

        if (!StrUtil.checkUUID(jobVersionUid)) {
            throw new JCSRuntimeException("Invalid value of jobversionuid : " + jobVersionUid);
        }

        try (Connection connection = getConnection()) {

            Map<String, Object> record = new HashMap<>();
            dbJobVersion.getRecord(connection, jobVersionUid, record);

            return convertToDTO(record);
        }

    }
    
    /**
     * Builds one restore item of type "job" per deleted job uid. Name and description come from
     * the first record getRecordsByOrder returns for that uid, so that ordering decides which
     * version's values are shown.
     */
    public List<RestoreItemDTO> getJobVersionWasDelete() throws SQLException {
        List<RestoreItemDTO> retList = new ArrayList<>();
        try (Connection connection = getConnection()) {
            ArrayList<String> uidList = new ArrayList<>();
            dbJobVersion.getRecordsByDeleteJobUID(connection, uidList);

            for (String jobuid : uidList) {
                Vector<Map<String, Object>> records = new Vector<>();
                dbJobVersion.getRecordsByOrder(connection, jobuid, records);
                
                String jobnameItem = (String) records.get(0).get("JobName");
                String descriptionItem = (String) records.get(0).get("Description");
                RestoreItemDTO dto = new RestoreItemDTO();

                dto.setName(jobnameItem);
                dto.setUid(jobuid);
                dto.setDescription(descriptionItem);
                dto.setType("job");

                retList.add(dto);
            }
        }
        return retList;
    }
    
    /**
     * Removes the versions of every job the deleted-uid query currently returns; the connection is
     * used only for that query.
     */
    public void cleanupJobVersionWasDelete() throws Exception {
        try (Connection connection = getConnection()) {
            ArrayList<String> uidList = new ArrayList<>();
            dbJobVersion.getRecordsByDeleteJobUID(connection, uidList);

            versionControl.deleteJobVersion(uidList);
        }
    }
    
    /**
     * Purges exactly the uids the caller passes, with no check here that they belong to deleted
     * jobs.
     */
    public void cleanupJobVersionWasDeleteByList(ArrayList<String> uidList ) throws Exception {
        try (Connection connection = getConnection()) {

            versionControl.deleteJobVersion(uidList);
        }
    }

}
