/*
 * Loads a job's target metadata-table records from IDBJobTargetMetaTable, adds a "fullname" entry
 * to each, and converts them into DTOs. The full name comes from IMetadataDAO using the record's
 * MetaTableUID: the table full name for Type "D" and the entity full name for Type "M".
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.dao.IMetadataDAO;
import com.lanmeren.trinity.lib.db.IDBJobTargetMetaTable;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.model.ViewJobTargetMetaTableDTO;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class ViewJobTargetMetaTableAPI extends AbstractAPI<ViewJobTargetMetaTableDTO> {
    @Autowired
    private IMetadataDAO metadataDAO;

    @Autowired
    private IDBJobTargetMetaTable dbJobTargetMetaTable;

    public List<ViewJobTargetMetaTableDTO> getViewJobTargetMetaTablesByJobUid(@NotNull @Uuid String jobUid)
            throws SQLException {
        try (Connection connection = this.getConnection()) {
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            dbJobTargetMetaTable.getRecordsByJob(connection, jobUid, records);
            for (Map<String, Object> record : records) {
                try {
                    // Switching on a null Type throws NullPointerException, which the empty catch
                    // absorbs. A null Type, any other Type, or a failed lookup leaves that record
                    // without "fullname", and the loop moves on to the next record.
                    switch ((String) record.get("Type")) {
                        case "D":
                            record.put("fullname", metadataDAO.getMetaTableFullName((String) record.get("MetaTableUID")));
                            break;
                        case "M":
                            record.put("fullname", metadataDAO.getEntityFullName((String) record.get("MetaTableUID")));
                            break;
                        default:
                            break;

                    }
                } catch (Exception e) {}

            }

            // All records are converted, whether or not they received a "fullname".
            return convertToDTOs(records);
        }
    }
}
