/*
 * Service layer for the links between a job and its target tables, each link keyed by job uid plus
 * metatableuid. Every method opens its own connection from the inherited getConnection in
 * try-with-resources and hands the work to IDBJobTargetMetaTable, converting between DTOs and
 * column maps with the inherited helpers. Create and update first call
 * jobAPI.inspectCheckOutStatus on the job and only reach the database if that call returns
 * normally; the read and the two deletes do not make that call. Because the class is @Validated,
 * Spring method validation enforces the parameter annotations before a method body runs.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaEntity;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobTargetMetaTableDTO;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class JobTargetMetaTableAPI extends AbstractAPI<JobTargetMetaTableDTO> {
    
    @Autowired
    private IDBJobTargetMetaTable dbJobTargetMetaTable;
    
    @Autowired
    private IDBMetaTable dbMetaTable;
    
    @Autowired
    private IDBMetaEntity dbMetaEntity;
    
    @Autowired
    private JobAPI jobAPI;

    public List<JobTargetMetaTableDTO> getJobTargetMetaTablesByJobUid(@NotNull @Uuid String jobUid) throws SQLException {

        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            // The DB layer fills the supplied vector rather than returning rows, and the filled
            // vector is then mapped to DTOs.
            dbJobTargetMetaTable.getRecords(connection, jobUid, records);

            return convertToDTOs(records);
        }
    }

    public JobTargetMetaTableDTO createJobTargetMetaTalbe(@Valid JobTargetMetaTableDTO jobTargetMetaTable) throws SQLException {
        jobAPI.inspectCheckOutStatus(jobTargetMetaTable.getJobuid());
        try (Connection connection = getConnection()) {
            // The type decides which table must already hold metatableuid: "D" checks the meta
            // tables and "M" checks the meta entities. Any other value throws before the insert,
            // and a null type makes the string switch throw NullPointerException.
            switch (jobTargetMetaTable.getType()) {
                case "D":
                    if (!dbMetaTable.isUidExisting(connection, jobTargetMetaTable.getMetatableuid())) {
                        throw new JCSRuntimeException("MetaTable does not exist! metetableuid : " + jobTargetMetaTable.getMetatableuid());
                    }
                    break;
                case "M":
                    if (!dbMetaEntity.isUidExisting(connection, jobTargetMetaTable.getMetatableuid())) {
                        throw new JCSRuntimeException("MetaEntity dose not exist! metaentityuid : " + jobTargetMetaTable.getMetatableuid());
                    }
                    break;
                default:
                    throw new JCSRuntimeException("Invald type for targetMetaTable: " + jobTargetMetaTable.getType());
            }

            // Only the columns in IDBJobTargetMetaTable.COLUMN_NAMES are taken from the DTO. The
            // DTO passed in is returned as is and is not re-read from the database.
            dbJobTargetMetaTable.insert(connection, this.convertToRecord(jobTargetMetaTable, IDBJobTargetMetaTable.COLUMN_NAMES));

            return jobTargetMetaTable;
        }
    }

    public JobTargetMetaTableDTO updateJobTargetMetaTable(@Valid JobTargetMetaTableDTO jobTargetMetaTable) throws SQLException {
        jobAPI.inspectCheckOutStatus(jobTargetMetaTable.getJobuid());
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            // The row is looked up by the composite key of job uid and metatableuid. An empty map
            // means no link exists, and the update is refused.
            dbJobTargetMetaTable.getRecord(connection, jobTargetMetaTable.getJobuid(), jobTargetMetaTable.getMetatableuid(), record);

            if (record.isEmpty()) {
                throw new JCSRuntimeException("JobTargetMetaTable does not exist! jobuid : "
                        + jobTargetMetaTable.getJobuid() + ", metatableuid : " + jobTargetMetaTable.getMetatableuid());

            }

            // Unlike create, this path does not check the type against the meta tables or meta
            // entities.
            dbJobTargetMetaTable.update(connection, this.convertToRecord(jobTargetMetaTable, IDBJobTargetMetaTable.COLUMN_NAMES));

            return jobTargetMetaTable;
        }
    }

    public void deleteJobTargetMetaTablesByJobUidAndMetaTableUid(@NotNull @Uuid String jobUid, @NotNull @Uuid String metaTableUid) throws SQLException {

        try (Connection connection = getConnection()) {
            // Removes the single link for this job and table.
            dbJobTargetMetaTable.delete(connection, jobUid, metaTableUid);
        }
    }

    /**
     * The set overload removes every listed table for the job in one delete call. The
     * container-element constraint requires each element to be a UUID.
     */
    public void deleteJobTargetMetaTablesByJobUidAndMetaTableUids(@NotNull @Uuid String jobUid, @NotNull Set<@Uuid String> metaTableUids) throws SQLException {

        try (Connection connection = getConnection()) {
            dbJobTargetMetaTable.delete(connection, jobUid, metaTableUids);
        }
    }

}
