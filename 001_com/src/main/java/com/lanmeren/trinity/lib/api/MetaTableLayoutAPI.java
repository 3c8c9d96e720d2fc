/*
 * Reads and replaces the column layout rows of MetaTables. A single table's layout comes from
 * IDBMetaTableLayout and is mapped by convertToMetadataTableLayoutDTO. A whole MetaDatabase's
 * layouts are fetched with a SELECT built from the DTO's own property names and mapped by the
 * inherited convertToDTO. batchUpdateByMetaTableUID replaces a table's whole layout in one
 * transaction, deleting the existing rows and batch-inserting the supplied list.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaTableLayoutAPI extends AbstractAPI<MetadataTableLayoutDTO> {

    @Autowired
    private IDBMetaTableLayout dbMetaTableLayout;

    @Autowired
    private StreamDBUtil dbUtil;

    public List<MetadataTableLayoutDTO> getMetaTableLayoutByMetaTableUID(String metatableUID) throws SQLException {
        // Only null and "" are rejected; whitespace passes through to the DB layer.
        if(null == metatableUID || metatableUID.isEmpty()){
            throw new JCSRuntimeException("MetaTable UID can not be emprty!");
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbMetaTableLayout.getRecords(connection, metatableUID, records);
            return records.stream().map(this::convertToMetadataTableLayoutDTO).collect(Collectors.toList());
        }
    }

    public List<MetadataTableLayoutDTO> getMetaTableLayoutByMetaDatabaseUID(String metaDatabaseUID) throws SQLException {
        if(null == metaDatabaseUID || metaDatabaseUID.isEmpty()){
            throw new JCSRuntimeException("MetaDatabase UID can not be emprty!");
        }
        // The column list comes from converting an empty DTO with the inherited mapper, so the
        // SELECT follows the DTO's property names. A property added to the DTO becomes a selected
        // column unless it is excluded in the loop.
        List<String> fields = getFields(new MetadataTableLayoutDTO());
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for(int i = 0; i < fields.size(); i ++) {
            String field = fields.get(i);
            if (field.equals("remark") || field.equals("compare_flag")) {
                continue;
            }
            sb.append("mtl." + fields.get(i));
            sb.append(",");
        }
        // Removes the comma after the last column. For example, fields metatableuid, layoutname
        // and remark give "SELECT mtl.metatableuid,mtl.layoutname,", which becomes "SELECT
        // mtl.metatableuid,mtl.layoutname".
        sb.delete(sb.length() - 1, sb.length());
        sb.append( " FROM metatablelayout mtl LEFT JOIN metatable mt ON mtl.metatableuid = mt.metatableuid ");
        // The WHERE tests a metatable column, so layout rows without a matching metatable have a
        // null mt.metadatabaseuid and are filtered out. Only layouts of tables in that database
        // are returned.
        sb.append("WHERE mt.metadatabaseuid = ?");
        try (Connection connection = getConnection()) {
            return dbUtil.executeSELECT(connection, sb.toString(), metaDatabaseUID).stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    public int[] batchUpdateByMetaTableUID(String metaTableUID, List<MetadataTableLayoutDTO> dtoList) throws SQLException {
        List<String> list = new ArrayList<>();
        // contains compares names with equals, so the check is case-sensitive and two null names
        // count as a duplicate. It runs before any connection is opened, so a duplicate leaves the
        // stored layout untouched.
        for (MetadataTableLayoutDTO dto : dtoList) {
            if (list.contains(dto.layoutname)) {
                throw new JCSRuntimeException("MetaTable column name duplicate!");
            }
            list.add(dto.layoutname);
        }
        try (Connection connection = ConnectionUtil.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            PreparedStatement pst = null;
            try {
                connection.setAutoCommit(false);
                // The delete and the inserts share one transaction, so a failed insert also undoes
                // the delete. An empty dtoList deletes every row and returns an empty count array.
                dbMetaTableLayout.deleteByTableUid(connection, metaTableUID);
                // The placeholder positions 1 to 13 below must follow the column order of
                // COLUMN_NAMES_EX, from which this INSERT is built.
                pst = connection.prepareStatement(DBUtility.getINSERTStatement("MetaTableLayout", IDBMetaTableLayout.COLUMN_NAMES_EX));
                for (int i =0 ;i < dtoList.size(); i ++) {
                    // Every row gets the method's metaTableUID argument; any metatableuid set on
                    // the DTO is not used.
                    pst.setString(1, metaTableUID);
                    pst.setString(2, dtoList.get(i).layoutname);
                    pst.setString(3, dtoList.get(i).description);
                    pst.setInt(4, dtoList.get(i).layoutseq);
                    pst.setString(5, dtoList.get(i).layouttype);
                    pst.setString(6, dtoList.get(i).dbtype);
                    pst.setString(7, dtoList.get(i).keycol);
                    pst.setInt(8, dtoList.get(i).minlength);
                    pst.setInt(9, dtoList.get(i).maxlength);
                    pst.setString(10, dtoList.get(i).nullable);
                    pst.setString(11, dtoList.get(i).xmldata);
                    pst.setInt(12, dtoList.get(i).scale);
                    pst.setString(13, dtoList.get(i).fixedlength);
                    pst.addBatch();
                }
                // Returns one update count per batched row. The finally block still runs after
                // this return.
                return pst.executeBatch();
            } catch (Exception e) {
                // Any failure, including from the batch, rolls back the delete and the inserts
                // together.
                connection.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                // As in MetaTableAPI, restoring auto-commit to true commits the work; the
                // statement is closed afterwards, and try-with-resources closes the connection.
                connection.setAutoCommit(autoCommit);
                if (pst != null) {
                    pst.close();
                }
            }
        }
    }

    /**
     * Maps a row from the DB layer by its CamelCase column keys; remark and compare_flag are not
     * set.
     */
    protected MetadataTableLayoutDTO convertToMetadataTableLayoutDTO(Map<String, Object> record){
        MetadataTableLayoutDTO layoutDto = new MetadataTableLayoutDTO();
        layoutDto.metatableuid = (String) record.get("MetaTableUID");
        layoutDto.layoutname = (String) record.get("LayoutName");
        layoutDto.layoutseq = (Integer) record.get("LayoutSeq");
        layoutDto.layouttype = (String) record.get("LayoutType");
        layoutDto.dbtype = (String) record.get("DBType");
        layoutDto.minlength = (Integer) record.get("MinLength");
        layoutDto.maxlength = (Integer) record.get("MaxLength");
        layoutDto.scale = (Integer) record.get("Scale");
        layoutDto.keycol = (String) record.get("KeyCol");
        layoutDto.fixedlength = (String) record.get("FixedLength");
        layoutDto.nullable = (String) record.get("Nullable");
        layoutDto.xmldata = (String) record.get("XMLData");
        layoutDto.description = (String) record.get("Description");
        return layoutDto;
    }

    /**
     * Uses the same thirteen keys as convertToMetadataTableLayoutDTO.
     */
    private Map<String, Object> convertToRecord(MetadataTableLayoutDTO dto) throws SQLException {
        Map<String, Object> record = new HashMap<>();
        record.put("MetaTableUID", dto.metatableuid);
        record.put("LayoutName", dto.layoutname);
        record.put("LayoutSeq", dto.layoutseq);
        record.put("LayoutType", dto.layouttype);
        record.put("DBType", dto.dbtype);
        record.put("MinLength", dto.minlength);
        record.put("MaxLength", dto.maxlength);
        record.put("Scale", dto.scale);
        record.put("KeyCol", dto.keycol);
        record.put("FixedLength", dto.fixedlength);
        record.put("Nullable", dto.nullable);
        record.put("XMLData", dto.xmldata);
        record.put("Description", dto.description);
        return record;
    }

    /**
     * Collects the keys of the map the mapper builds from the object, that is, the property names
     * it would serialize; the values are discarded.
     */
    private List<String> getFields(Object dto) {
        List<String> fields = new ArrayList<>();
        Map<String, Object> record = mapper.convertValue(dto, mapType);
        record.forEach((k,v) -> fields.add(k));
        return fields;
    }
}
