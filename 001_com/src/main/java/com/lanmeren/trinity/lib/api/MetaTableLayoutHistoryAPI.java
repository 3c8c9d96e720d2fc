/*
 * Runs read-only queries on MetaTableLayoutHistory rows through StreamDBUtil. One lists the
 * version numbers stored for a table, and the other returns that table's layout rows for a single
 * version, mapped by the inherited convertToDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaTableLayoutHistoryDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaTableLayoutHistoryAPI extends AbstractAPI<MetaTableLayoutHistoryDTO> {

    @Autowired
    private StreamDBUtil streamDBUtil;

    public List<Integer> getDistinctVersionByMetaTableUID(String metatableUID) throws SQLException {
        if(null == metatableUID || metatableUID.isEmpty()){
            throw new JCSRuntimeException("MetaTable UID can not be emprty!");
        }
        // DISTINCT with ORDER BY gives each version once, ascending. For example, rows with
        // versions 2, 1 and 2 yield [1, 2], and a table with no history yields an empty list.
        String sql = "SELECT DISTINCT version FROM MetaTableLayoutHistory WHERE MetaTableUID = ? ORDER BY version ASC;";
        try (Connection connection = getConnection()) {
            // The cast requires StreamDBUtil to return the version as an Integer under the key
            // "version".
            return streamDBUtil.executeSELECT(connection, sql, metatableUID).stream().map(mtlh -> (Integer) mtlh.get("version")).collect(Collectors.toList());
        }
    }

    public List<MetaTableLayoutHistoryDTO> getByMetaTableUIDAndVersion(String metatableUID, Integer version) throws SQLException {
        if(null == metatableUID || metatableUID.isEmpty()){
            throw new JCSRuntimeException("MetaTable UID can not be emprty!");
        }
        // Both arguments must be present; the version is bound to the second placeholder, after
        // the table UID.
        if(null == version){
            throw new JCSRuntimeException("Version can not be emprty!");
        }
        String sql = "SELECT * FROM MetaTableLayoutHistory WHERE metaTableUID = ? AND version = ? ;";
        try (Connection connection = getConnection()) {
            return streamDBUtil.executeSELECT(connection, sql, metatableUID, version).stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }
}
