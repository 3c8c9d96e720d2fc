/*
 * Manages MetaTable definitions and the rows that depend on them. Reads go through IDBMetaTable
 * and are mapped to MetaTableDTO, while creates and edits pass through checkDTO for required
 * fields and per-database name uniqueness. Deletions also clear the txdate, layout and
 * layout-history rows kept for the same table UID. Reads take connections from the inherited
 * getConnection and writes use ConnectionUtil directly. Both remove methods run their deletes on
 * one connection with auto-commit off, roll back on any failure and rethrow as a
 * JCSRuntimeException that carries only the message.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.IDBMetaTableTxdate;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaTableDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaTableAPI extends AbstractAPI<MetaTableDTO> {

    @Autowired
    private IDBMetaTable dbMetaTable;

    @Autowired
    private IDBMetaTableTxdate dbMetaTableTxDate;

    @Autowired
    private IDBMetaTableLayout dbMetaTableLayout;

    @Autowired
    private IDBMetaTableLayoutHistory dbMetaTableLayoutHistory;

    @Autowired
    private StreamDBUtil streamDBUtil;

    public List<MetaTableDTO> getMetaTablesByMetaDatabseUID(String metadatabaseUID) throws SQLException {
        // Only null and "" are rejected, not whitespace, so "  " passes and reaches the DB layer.
        // A database with no tables yields an empty list.
        if(null == metadatabaseUID || metadatabaseUID.isEmpty()){
            throw new JCSRuntimeException("MetaDatabaseUID can not be emprty!");
        }
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbMetaTable.getRecordsByDB(connection, metadatabaseUID, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    public MetaTableDTO getMetaTableByMetaTableUID(String metatableUID) throws SQLException {
        if(null == metatableUID || metatableUID.isEmpty()){
            throw new JCSRuntimeException("MetaTableUID can not be empty!");
        }
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbMetaTable.getRecord(connection, metatableUID, record);
            // An empty map after getRecord means no row exists for that UID.
            if(record.isEmpty()) {
                throw new JCSRuntimeException("Entity does not exist!");
            }
            return convertToDTO(record);
        }
    }

    public String createMetaTable(MetaTableDTO dto) throws SQLException {
        try {
            // The parsed value is discarded and the call only tests the UID, so anything
            // UUID.fromString cannot parse, null included, is replaced by a random UUID. That
            // value is stored and returned.
            UUID.fromString(dto.getMetatableuid()).toString();
        } catch (Exception e) {
            dto.setMetatableuid(UUID.randomUUID().toString());
        }
        checkDTO(dto, true);
        try (Connection connection = ConnectionUtil.getConnection()) {
            dbMetaTable.insert(connection, convertToRecord(dto));
        }
        return dto.getMetatableuid();
    }

    public String editMetaTable(MetaTableDTO dto) throws SQLException {
        // Edit requires an existing non-blank UID and never generates one.
        if(null == dto.getMetatableuid() || dto.getMetatableuid().trim().length() ==0 ){
            throw new JCSRuntimeException("Lookup UID can not be empty!");
        }
        checkDTO(dto, false);
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The UID goes in both as the row address and inside the record, so the record cannot
            // retarget another row unless its UID differs from the argument.
            dbMetaTable.update(connection, dto.getMetatableuid(), convertToRecord(dto));
        }
        return dto.getMetatableuid();
    }

    public String removeMetaTable(String metaTableUID) throws SQLException {
        if(null == metaTableUID || metaTableUID.trim().length() ==0 ){
            throw new JCSRuntimeException("MetaTable UID can not be empty!");
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            // The original mode is saved so the finally block can put the connection back as it
            // was found.
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                // Rows keyed by the table UID in txdate, layout and layout history are deleted
                // before the MetaTable row itself, all in the same transaction.
                dbMetaTableTxDate.delete(connection, metaTableUID);
                dbMetaTableLayout.deleteByTableUid(connection, metaTableUID);
                dbMetaTableLayoutHistory.deleteByTableUid(connection, metaTableUID);
                dbMetaTable.delete(connection, metaTableUID);
            } catch (Exception e) {
                // A failure in any of the four deletes undoes the ones already run, so this method
                // never leaves a table half-removed.
                connection.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                // When the connection started in auto-commit mode, switching it back commits the
                // pending deletes, because JDBC commits an open transaction when auto-commit is
                // turned on.
                connection.setAutoCommit(autoCommit);
            }
        }
        return "Remove MetaTable success.";
    }

    /**
     * Removes, in one transaction, the txdate, layout, history and MetaTable rows of every table under the
     * given MetaDatabase.
     */
    public String removeMetaTableByMetaDatabaseUID(String metaDatabaseUID) throws SQLException {
        if(null == metaDatabaseUID || metaDatabaseUID.trim().length() ==0 ){
            throw new JCSRuntimeException("MetaDatabase UID can not be empty!");
        }
        String sql = "SELECT metatableuid FROM metatable WHERE metadatabaseuid = ? ;";
        try (Connection connection = ConnectionUtil.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                // The SELECT runs on the same connection, inside the transaction. A database with
                // no tables yields no rows, deletes nothing and still reports success.
                streamDBUtil.executeSELECT(connection, sql, metaDatabaseUID).stream().forEach(t -> {
                    String metaTableUID = String.valueOf(t.get("metatableuid"));
                    if(metaTableUID != null) {
                        // The four deletes run per table in the same order as in removeMetaTable,
                        // dependent rows first.
                        try {
                            dbMetaTableTxDate.delete(connection, metaTableUID);
                            dbMetaTableLayout.deleteByTableUid(connection, metaTableUID);
                            dbMetaTableLayoutHistory.deleteByTableUid(connection, metaTableUID);
                            dbMetaTable.delete(connection, metaTableUID);
                        } catch (SQLException e) {
                            // The forEach lambda cannot throw the checked SQLException, so it is
                            // wrapped; the outer catch then rolls back the deletes already done
                            // for earlier tables.
                            throw new JCSRuntimeException(e);
                        }
                    }
                });
            } catch (Exception e) {
                connection.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        return "Remove MetaTable success.";
    }

    private void checkDTO(MetaTableDTO dto, boolean isAdd) {
        if(null == dto.getMetadatabaseuid() || dto.getMetadatabaseuid().trim().length() ==0 ){
            throw new JCSRuntimeException("MetaDatabase UID can not be empty!");
        }
        if(null == dto.getMetatablename() || dto.getMetatablename().trim().length() ==0 ){
            throw new JCSRuntimeException("MetaTable name can not be empty!");
        }
        if(null == dto.getTabletype() || dto.getTabletype().trim().length() ==0 ){
            throw new JCSRuntimeException("MetaTable type can not be empty!");
        }
        if(null == dto.getDescription()){
            dto.setDescription("");
        }
        try {
            // This goes through the read path above, so it opens its own connection, separate from
            // the one the later insert or update uses.
            List<MetaTableDTO> metaTableList = getMetaTablesByMetaDatabseUID(dto.getMetadatabaseuid());
            for(int i = 0; i < metaTableList.size(); i ++ ){
                // On edit, skipping the table's own row lets it keep its name. For example,
                // changing only the description of "Orders" passes, but renaming it to "Customers"
                // when another table in the same database has that name throws.
                if(!isAdd && dto.getMetatableuid().equals(metaTableList.get(i).getMetatableuid())){
                    continue;
                }
                // The match is exact and case-sensitive through String.equals.
                if(dto.getMetatablename().equals(metaTableList.get(i).getMetatablename())){
                    throw new JCSRuntimeException("MetaTable name already exists!");
                }
            }
        } catch (SQLException e) {
            throw new JCSRuntimeException(e.getMessage());
        }
    }

    /**
     * UpdateTime is cast to String here, so the record must hold text under that key;
     * VersionNumber must be an Integer, and a missing key yields null.
     */
    @Override
    protected MetaTableDTO convertToDTO(Map<String, Object> record) {
        MetaTableDTO dto = new MetaTableDTO();
        dto.setMetadatabaseuid((String) record.get("MetaDatabaseUID"));
        dto.setMetatablename((String) record.get("MetaTableName"));
        dto.setMetatableuid((String) record.get("MetaTableUID"));
        dto.setTabletype((String) record.get("TableType"));
        dto.setDescription((String) record.get("Description"));
        dto.setVersionnumber((Integer) record.get("VersionNumber"));
        dto.setXmldata((String) record.get("XMLData"));
        dto.setUpdatetime((String) record.get("UpdateTime"));
        return dto;
    }

    /**
     * Uses the same eight keys as convertToDTO, so a round trip keeps every mapped field.
     */
    private Map<String, Object> convertToRecord(MetaTableDTO dto) throws SQLException {
        Map<String, Object> record = new HashMap<>();
        record.put("MetaDatabaseUID", dto.getMetadatabaseuid());
        record.put("MetaTableUID", dto.getMetatableuid());
        record.put("MetaTableName", dto.getMetatablename());
        record.put("Description", dto.getDescription());
        record.put("TableType", dto.getTabletype());
        record.put("VersionNumber", dto.getVersionnumber());
        record.put("XMLData", dto.getXmldata());
        record.put("UpdateTime", dto.getUpdatetime());
        return record;
    }
}
