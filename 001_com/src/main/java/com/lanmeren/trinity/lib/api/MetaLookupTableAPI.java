/*
 * Serves lookup-table metadata by reading rows through the injected IDBMetaLookupTable, which
 * fills a caller-supplied Vector or HashMap, and mapping each row map to a MetaLookupTableDTO by
 * column-named keys. Creates and edits first pass through checkDTO, which validates the required
 * fields and enforces name uniqueness within one MetaDatabase by re-reading that database's lookup
 * tables. Each public method opens its own connection from ConnectionUtil and closes it with
 * try-with-resources, so no connection or transaction spans two calls.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaLookupTable;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaLookupTableDTO;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class MetaLookupTableAPI extends AbstractAPI<MetaLookupTableDTO> {

    @Autowired
    private IDBMetaLookupTable dbMetaLookupTable;

    /**
     * Returns one DTO per record, in the order the DB layer filled the vector; an empty table
     * gives an empty list.
     */
    public List<MetaLookupTableDTO> getAllMetaLookupTable() throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbMetaLookupTable.getRecords(connection, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    public List<MetaLookupTableDTO> getMetaLookupTablebyMetaDatabaseUID(@NotNull @Uuid String metaDatabaseUID) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbMetaLookupTable.getRecordsByDB(connection, metaDatabaseUID, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    public MetaLookupTableDTO getMetaLookupTableByLookupTableUID(@NotNull @Uuid String lookupTableUID) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbMetaLookupTable.getRecord(connection, lookupTableUID, record);
            // The DB layer signals that no row matched by leaving the map empty, which becomes a
            // JCSRuntimeException rather than a DTO full of nulls.
            if(record.isEmpty()) {
                throw new JCSRuntimeException("Lookup dose not exist!");
            }
            return convertToDTO(record);
        }
    }

    public String createLookupTable(MetaLookupTableDTO dto) throws SQLException {
        // The parsed value is discarded and the call only tests the UID, so anything
        // UUID.fromString rejects, null included, is replaced. For example, "abc" becomes a fresh
        // random UUID, a well-formed UUID is kept, and the final value is what the method returns.
        try {
            UUID.fromString(dto.getLookuptableuid()).toString();
        } catch (Exception e) {
            dto.setLookuptableuid(UUID.randomUUID().toString());
        }
        // checkDTO may also set a null description to "" before convertToRecord copies the DTO
        // into the insert record.
        checkDTO(dto, true);
        try (Connection connection = ConnectionUtil.getConnection()) {
            dbMetaLookupTable.insert(connection, convertToRecord(dto));
        }
        return dto.getLookuptableuid();
    }

    public String editLookupTable(MetaLookupTableDTO dto) throws SQLException {
        // Unlike create, edit never generates a UID, so a null or whitespace-only UID is rejected
        // before any query runs.
        if(null == dto.getLookuptableuid() || dto.getLookuptableuid().trim().length() ==0 ){
            throw new JCSRuntimeException("Lookup UID can not be empty!");
        }
        // Passing false lets the row being edited keep its own name while still rejecting a name
        // held by another lookup table in the same database.
        checkDTO(dto, false);
        try (Connection connection = ConnectionUtil.getConnection()) {
            dbMetaLookupTable.update(connection,convertToRecord(dto));
        }
        return dto.getLookuptableuid();
    }

    public String removeLookupTable(String looupTableUID) throws SQLException {
        // Only blankness is checked, and the UID goes to delete as given; the returned text is
        // fixed and does not reflect what delete found.
        if(null == looupTableUID || looupTableUID.trim().length() ==0 ){
            throw new JCSRuntimeException("Lookup UID can not be empty!");
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            dbMetaLookupTable.delete(connection, looupTableUID);
        }
        return "Remove MetaLookupTable success.";
    }

    private void checkDTO(MetaLookupTableDTO dto, boolean isAdd) {
        if(null == dto.getMetadatabaseuid() || dto.getMetadatabaseuid().trim().length() ==0 ){
            throw new JCSRuntimeException("MetaDatabase UID can not be empty!");
        }
        if(null == dto.getLookuptablename() || dto.getLookuptablename().trim().length() ==0 ){
            throw new JCSRuntimeException("Lookup name can not be empty!");
        }
        if(null == dto.getLookuptabletype() || dto.getLookuptabletype().trim().length() ==0 ){
            throw new JCSRuntimeException("Lookup type can not be empty!");
        }
        // Because a null description becomes "" here, both insert and update store an empty string
        // rather than null.
        if(null == dto.getDescription()){
            dto.setDescription("");
        }
        try {
            // This call goes through this rather than the Spring proxy, so its @NotNull and @Uuid
            // checks do not run and only the blank check above guards the UID. It also opens its
            // own connection, separate from the one the later write uses.
            List<MetaLookupTableDTO> looupTableList = getMetaLookupTablebyMetaDatabaseUID(dto.getMetadatabaseuid());
            for(int i = 0; i < looupTableList.size(); i ++ ){
                // On edit, the table's own row is skipped. For example, changing only the
                // description of "Rates" passes even though "Rates" is in the list.
                if(!isAdd && dto.getLookuptableuid().equals(looupTableList.get(i).getLookuptableuid())){
                    continue;
                }
                // The match is exact and case-sensitive through String.equals, so "Rates" and
                // "rates" can coexist in one database.
                if(dto.getLookuptablename().equals(looupTableList.get(i).getLookuptablename())){
                    throw new JCSRuntimeException("Lookup name already exists!");
                }
            }
        } catch (SQLException e) {
            // The SQLException is rethrown unchecked with only its message, so checkDTO needs no
            // throws clause.
            throw new JCSRuntimeException(e.getMessage());
        }
    }

    /**
     * Keys must match the record's column names exactly, and a missing key yields null. Each cast
     * requires that type in the map, such as Integer for VersionNumber and Timestamp for
     * LastUpdateTime, or a ClassCastException is thrown.
     */
    @Override
    protected MetaLookupTableDTO convertToDTO(Map<String, Object> record) {
        MetaLookupTableDTO dto = new MetaLookupTableDTO();
        dto.setMetadatabaseuid((String) record.get("MetaDatabaseUID"));
        dto.setLookuptableuid((String) record.get("LookupTableUID"));
        dto.setLookuptablename((String) record.get("LookupTableName"));
        dto.setLookuptabletype((String) record.get("LookupTableType"));
        dto.setDescription((String) record.get("Description"));
        dto.setVersionnumber((Integer) record.get("VersionNumber"));
        dto.setXmldata((String) record.get("XMLData"));
        dto.setLastupdatetime((Timestamp) record.get("LastUpdateTime"));
        return dto;
    }

    /**
     * Builds the inverse of convertToDTO with the same eight column keys; null DTO fields go into
     * the map as null values.
     */
    private Map<String, Object> convertToRecord(MetaLookupTableDTO dto) throws SQLException {
        Map<String, Object> record = new HashMap<>();
        record.put("MetaDatabaseUID", dto.getMetadatabaseuid());
        record.put("LookupTableUID", dto.getLookuptableuid());
        record.put("LookupTableName", dto.getLookuptablename());
        record.put("Description", dto.getDescription());
        record.put("LookupTableType", dto.getLookuptabletype());
        record.put("VersionNumber", dto.getVersionnumber());
        record.put("XMLData", dto.getXmldata());
        record.put("LastUpdateTime", dto.getLastupdatetime());
        return record;
    }
}
