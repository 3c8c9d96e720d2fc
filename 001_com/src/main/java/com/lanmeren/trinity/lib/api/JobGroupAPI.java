/*
 * Creates, reads, updates and deletes job groups. Rows are converted through the inherited
 * convertToDTO, convertToDTOs and convertToRecord, with IDBJobGroup.COLUMN_NAMES choosing the
 * columns written. Creation fills in a missing UID and, for users whose type is not "Root", adds
 * an access-right row for the creator on the same connection. Deletion removes the group row and
 * then the access rights attached to it.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBJobGroup;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobGroupDTO;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobGroupAPI extends AbstractAPI<JobGroupDTO> {

    @Autowired
    private IDBJobGroup dbJobGroup;

    @Autowired
    private IDBAccessRight dbAccessRight;

    @Autowired
    private AuthenticationProvider authenticationProvider;

    /**
     * Returns every group with no filtering by user.
     */
    public List<JobGroupDTO> getAll() throws SQLException {
        try (Connection connection = getConnection()){
            return convertToDTOs(dbJobGroup.getRecords(connection));
        }
    }

    public List<JobGroupDTO> getJobGroupByBusEntityUid(String busEntityUid) throws SQLException {
        // Get records
        try (Connection connection = getConnection()) {
            final Vector<Map<String,Object>> records = new Vector<>();
            dbJobGroup.getRecordsByEntity(connection, busEntityUid, records);
            return convertToDTOs(records);
        }
    }

    /**
     * A missing group throws JCSRuntimeException rather than returning null.
     */
    public JobGroupDTO getJobGroupByUid(String Uid) throws SQLException {
        try (Connection conn = getConnection()){
            Map<String, Object> record = new HashMap<>();

            dbJobGroup.getRecordByUid(conn,Uid,record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("JobGroup does not exist!");

            }else {
                return convertToDTO(record);
            }

        }

    }

    // Creates a job group and, for non-root users, grants the creator access rights on it
    public JobGroupDTO createJobGroup(JobGroupDTO groupDTO) throws SQLException {
        try (Connection connection = getConnection()) {
            // Generate jobGroup UID if absent in request.
            if (groupDTO.getJobgroupuid() == null || groupDTO.getJobgroupuid().isEmpty()) {
                // The generated UID is written back into the DTO. The group insert and the
                // access-right row then use the same value, and the returned DTO carries it.
                groupDTO.setJobgroupuid(UUID.randomUUID().toString());
            }

            final User user = authenticationProvider.getUser();

            int ret = dbJobGroup.insert(connection, convertToRecord(groupDTO, IDBJobGroup.COLUMN_NAMES));
            // The grant is added only when the insert affected at least one row. Root users get no
            // access-right row. Flag1 to Flag7 are set to "1" and Flag8 to "0".
            if (ret > 0 && !"Root".equals(user.getUsertype())) {
                final Map<String, Object> record = new HashMap<>();
                record.put("PeopleUID", user.getUseruid());
                record.put("ObjectUID", groupDTO.getJobgroupuid());
                record.put("Flag1", "1");
                record.put("Flag2", "1");
                record.put("Flag3", "1");
                record.put("Flag4", "1");
                record.put("Flag5", "1");
                record.put("Flag6", "1");
                record.put("Flag7", "1");
                record.put("Flag8", "0");
                dbAccessRight.insert(connection, record);
            }
            return groupDTO;
        }
    }

    /**
     * The existence check comes first, so a missing group gives a clear error. The update's own
     * count is not inspected, and the input DTO is returned.
     */
    public JobGroupDTO updateJobGroup(JobGroupDTO groupDTO) throws SQLException {
        try (Connection connection = getConnection()) {
            final Map<String, Object> record = new HashMap<>();

            dbJobGroup.getRecordByUid(connection, groupDTO.getJobgroupuid(), record);
            if (record.isEmpty()) {
                throw new JCSRuntimeException("JobGroup does not exist! jobgroupuid : " + groupDTO.getJobgroupuid());
            } else {
                dbJobGroup.update(connection, convertToRecord(groupDTO, IDBJobGroup.COLUMN_NAMES));
            }
            return groupDTO;
        }
    }

    /**
     * The group row is deleted first and its access rights second, both on the same connection.
     */
    public void deleteJobGroupByUid(@NotNull @Uuid String groupUid) throws SQLException {
        try(Connection connection = getConnection()) {
            dbJobGroup.delete(connection, groupUid);
            dbAccessRight.deleteByObject(connection, groupUid);
        }
    }
}
