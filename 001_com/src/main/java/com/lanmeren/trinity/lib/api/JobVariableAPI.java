/*
 * Manages the variables attached to a job: listing them, fetching one, adding, removing, and
 * replacing a job's whole set. Names are stored upper-case: convertToMap upper-cases them on
 * write, and single lookups and deletes upper-case the requested name. Unlike the other API
 * classes here, it does not extend AbstractAPI. Instead it takes connections from ConnectionUtil,
 * turns rows into DTOs with the injected ObjectMapper, and turns DTOs into rows by reflection over
 * JobVariableDTO's public fields matched to IDBJobVariable.COLUMN_NAMES. Only
 * replaceJobVariablesByJob runs its delete and insert as one transaction.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.IDBBusEntity;
import com.lanmeren.trinity.lib.db.IDBJobVariable;
import com.lanmeren.trinity.lib.db.impl.DBBusEntity;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobVariableDTO;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobVariableAPI {

    @Autowired
    private IDBJobVariable dbJobVariable;
    
    @Autowired
    private ObjectMapper mapper;

    /**
     * Every entry needs a valid jobuid and all entries must share it, because the job's stored
     * variables are deleted by that single uid and replaced by the list. An empty list passes both
     * checks, so findFirst().get() below throws NoSuchElementException, which the catch rolls back
     * and rethrows.
     */
    public List<JobVariableDTO> replaceJobVariablesByJob(List<JobVariableDTO> jobVariables) throws SQLException {

        if (jobVariables.stream().anyMatch(v -> !StrUtil.checkUUID(v.jobuid))) {
            throw new JCSRuntimeException("Contain empty or invalid jobuid : " + jobVariables);
        }

        Set<String> jobuids = jobVariables.stream().map(v -> v.jobuid).collect(Collectors.toSet());

        if (jobuids.size() > 1) {
            throw new JCSRuntimeException("Contain more then one jobuid : " + jobuids);
        }

        try (Connection connection = ConnectionUtil.getConnection()) {
            boolean isAutoCommit = connection.getAutoCommit();
            // Auto-commit is switched off so the delete and insert succeed or fail together; the
            // original mode is saved so it can be restored.
            connection.setAutoCommit(false);
            try {
                Vector<Map<String, Object>> records = new Vector<>(jobVariables.stream()
                        .map(this::convertToMap)
                        .collect(Collectors.toList()));

                dbJobVariable.delete(connection, jobuids.stream().findFirst().get());
                dbJobVariable.insert(connection, records);
            } catch (SQLException | RuntimeException e) {
                // Rollback runs before finally restores auto-commit, so switching auto-commit back
                // on cannot commit a half-done replace.
                connection.rollback();
                throw e;
            } finally {
                // When the saved mode was on, JDBC commits the pending delete and insert at this
                // switch back.
                connection.setAutoCommit(isAutoCommit);
            }
        }
        // Returns the input list, whose variable names convertToMap has upper-cased in place.
        return jobVariables;
    }

    /**
     * Inserts only the variables not already stored for their job and returns their names joined
     * by "/", for example "a/B" for new a and B; an empty string means nothing was new. Each name
     * is appended before convertToMap upper-cases it, so the message keeps the caller's case.
     */
    public String addVariablesToJob(List<JobVariableDTO> jobVariables) throws SQLException {

        if (jobVariables.stream().anyMatch(v -> !StrUtil.checkUUID(v.jobuid))) {
            throw new JCSRuntimeException("Contain empty or invalid jobuid : " + jobVariables);
        }

        StringBuffer retMsg = new StringBuffer("");
        try (Connection conn = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>(jobVariables.stream()
                    .filter(record -> !checkJobVaraibleExist(record, conn))
                    .map(record -> {
                        retMsg.append(record.variablename + "/");
                        return record;
                    })
                    .map(this::convertToMap)
                    .collect(Collectors.toList()));
            
            dbJobVariable.insert(conn, records);
        }

        String retMsgStr = retMsg.toString();
        if (retMsgStr.length() > 0) {
            // Drops the trailing "/" left by the last append.
            retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
        }
        return retMsgStr;
    }

    /**
     * Entries with a null jobuid or name are skipped silently. The rest are deleted one at a time
     * with the name upper-cased, and only names whose delete reported rows are listed; for example
     * "a" plus a missing "b" gives "A".
     */
    public String removeVariablesFromJob(List<JobVariableDTO> varsDto) throws SQLException {

        if (null == varsDto || varsDto.size() < 1) {
            throw new JCSRuntimeException("Variable List can not be empty!");
        }

        StringBuffer retMsg = new StringBuffer("");
        Connection conn = null;

        try {
            conn = ConnectionUtil.getConnection();

            for (JobVariableDTO varDto : varsDto) {
                String jobuid = varDto.jobuid;
                String varname = varDto.variablename;

                if ((null == jobuid) || (null == varname)) {
                    continue;
                }
                varname = varname.toUpperCase(); // variablename transform to UpperCase

                int ret = dbJobVariable.deleteByUIDAndName(conn, jobuid, varname);
                if (ret > 0) {
                    retMsg.append(varname + "/");
                }
            }
        } finally {
            // The connection is closed by hand, and a failure while closing is swallowed so it
            // cannot replace the result or an earlier exception.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        String retMsgStr = retMsg.toString();
        if (retMsgStr.length() > 0) {
            retMsgStr = retMsgStr.substring(0, retMsgStr.length() - 1);
        }
        return retMsgStr;
    }

    /**
     * varName is upper-cased before the lookup to match the stored form. A missing variable throws
     * rather than returning null.
     */
    public JobVariableDTO getVarByJobUidAndVarName(String jobUid, String varName) throws SQLException {
        // This empty DTO is never returned, because every path either throws or replaces it.
        JobVariableDTO varDto = new JobVariableDTO();
        Connection conn = null;
        try {
            // The null checks run while conn is still null, so the finally block has nothing to
            // close.
            if (null == jobUid) {
                throw new JCSRuntimeException("Job Uid can not be empty!");
            }

            if (null == varName) {
                throw new JCSRuntimeException("Variable Name can not be empty!");
            }

            conn = ConnectionUtil.getConnection();
            
            Map<String, Object> record = new HashMap<>();
            dbJobVariable.getRecord(conn, jobUid, varName.toUpperCase(), record);
            if (record.size() <= 0) {
                throw new JCSRuntimeException("Job Variable does not exist!");
            }
            
            varDto = convertToJobVariableDTO(record);

        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return varDto;
    }


    /**
     * There is no uuid check here, and a job with no variables yields an empty list.
     */
    public List<JobVariableDTO> getVarByJobUid(String jobUid) throws SQLException {
        List<JobVariableDTO> varsDto = new ArrayList<>();
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            Vector<Map<String, Object>> records = new Vector<>();
            dbJobVariable.getRecordsByUID(conn, jobUid, records);
            for (Map<String, Object> record : records) {
                varsDto.add(convertToJobVariableDTO(record));
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return varsDto;
    }

    public boolean isEntityUidExisting(String entityUid) throws SQLException {
        boolean ret = false;
        Connection conn = null;
        try {
            // A new DBBusEntity is constructed on each call instead of using an injected bean.
            IDBBusEntity dbEntity = new DBBusEntity();
            conn = ConnectionUtil.getConnection();
            ret = dbEntity.isUidExisting(conn, entityUid);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return ret;
    }

    /**
     * SQLException is wrapped in an unchecked exception because this runs inside a stream filter
     * lambda, which cannot throw checked exceptions. A null variablename is looked up as null
     * rather than upper-cased.
     */
    private boolean checkJobVaraibleExist(JobVariableDTO dto, Connection conn) {
        try {
            Map<String, Object> record = new HashMap<>();
            dbJobVariable.getRecord(conn, dto.jobuid,
                    dto.variablename == null ? null : dto.variablename.toUpperCase(), record);
            return record.size() > 0;
        } catch (SQLException e) {
            throw new JCSRuntimeException("Check varaible existed failed!");
        }
    }
    
    private JobVariableDTO convertToJobVariableDTO(Map<String, Object> record) {
        return mapper.convertValue(record, JobVariableDTO.class);
    }
    
    /**
     * getFields returns only public fields, inherited ones included, so only public DTO members
     * reach the row; the set is built once per service instance.
     */
    private Set<Field> JOBVARIABLE_FIELDS = Collections.unmodifiableSet(
            Arrays.stream(JobVariableDTO.class.getFields()).collect(Collectors.toSet()));

    /**
     * Matches each column to a field by case-insensitive name, so a column named JOBUID would pick
     * up field jobuid. Columns with no matching field are left out of the map rather than set to
     * null. As a side effect, the DTO's own variablename is upper-cased in place before its value
     * is read.
     */
    private Map<String, Object> convertToMap(JobVariableDTO dto) {
        Map<String, Object> map = new HashMap<>();
        Arrays.stream(IDBJobVariable.COLUMN_NAMES).forEach(col -> {
            Field field = JOBVARIABLE_FIELDS.stream().filter(f -> f.getName().equalsIgnoreCase(col)).findFirst()
                    .orElse(null);
            if (field == null) {
                return;
            }
            
            if(dto.variablename != null) {
                dto.variablename = dto.variablename.toUpperCase();
            }

            try {
                map.put(col, field.get(dto));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                throw new JCSRuntimeException(e);
            }
        });
        return map;
    }
}
