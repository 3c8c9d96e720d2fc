/*
 * Keeps the MetaDatabaseNotify rows, which hold a recipient type, recipient and activation flag
 * per meta database. getByMetaDatabseUID reads them through StreamDBUtil.
 * batchUpdateByMetaDatabseUID replaces a database's whole recipient set, deleting first and then
 * inserting in batch on one connection with auto-commit off. The delete method takes the caller's
 * connection, so MetaDatabaseAPI.removeMetaDatabase can run it inside its own cascading
 * transaction.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaDatabaseNotifyDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaDatabaseNotifyAPI extends AbstractAPI<MetaDatabaseNotifyDTO> {

    private static final String TABLE_NAME = "MetaDatabaseNotify";

    /**
     * The order of these columns fixes the parameter positions 1 to 5 used by the batch insert
     * below.
     */
    private static final String[] COLUMN_NAMES = { "MetaDatabaseUID", "RecipientType", "Recipient", "Activate", "LastUpdateTime" };

    @Autowired
    private StreamDBUtil streamDBUtil;

    public List<MetaDatabaseNotifyDTO> getByMetaDatabseUID(String metadatabaseUID) throws SQLException {

        if (null == metadatabaseUID || metadatabaseUID.isEmpty()) {
            throw new JCSRuntimeException("MetaDatabaseUID can not be emprty!");
        }
        try (Connection connection = ConnectionUtil.getConnection()) {

            String sql = "SELECT * FROM MetaDatabaseNotify WHERE MetaDatabaseUID = ? ;";
            return streamDBUtil.executeSELECT(connection, sql, metadatabaseUID).stream().map(this::convertToDTO)
                    .collect(Collectors.toList());
        }

    }

    /**
     * Replaces all recipients: the existing rows are deleted, then one row per DTO is inserted,
     * all stamped with the current time. An empty list therefore deletes everything and runs an
     * empty batch.
     */
    public int[] batchUpdateByMetaDatabseUID(String metaDatabaseUID, List<MetaDatabaseNotifyDTO> dtoList) throws SQLException {


        try (Connection connection = ConnectionUtil.getConnection()) {

            boolean auto = connection.getAutoCommit();
            PreparedStatement pst = null;
            try {
                // The delete and the inserts share this transaction, so a failed insert also
                // undoes the delete.
                connection.setAutoCommit(false);

                // first delete
                deleteMetaDatabaseNotifyByMetadatabaseUID(connection, metaDatabaseUID);

                // create statement
                String sql = DBUtility.getINSERTStatement(TABLE_NAME, COLUMN_NAMES);
                pst = connection.prepareStatement(sql);
                // add batch data
                for (int i = 0; i < dtoList.size(); i++) {
                    // Every row gets the method's UID argument rather than a UID from the DTO.
                    pst.setString(1, metaDatabaseUID);
                    pst.setString(2, dtoList.get(i).getRecipienttype());
                    pst.setString(3, dtoList.get(i).getRecipient());
                    pst.setString(4, dtoList.get(i).getActivate());
                    pst.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

                    pst.addBatch();
                }

                // returns an array of the number of affected rows per batch entry
                return pst.executeBatch();
            } catch (Exception e) {
                connection.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                if (pst != null) {
                    pst.close();
                }
                // No explicit commit is made here. When the original mode was auto-commit,
                // switching it back on commits the open delete and inserts together, as JDBC
                // specifies.
                connection.setAutoCommit(auto);
            }

        }

    }

    /**
     * Runs on the caller's connection and does not commit or close it, leaving transaction control
     * to the caller.
     */
    public String deleteMetaDatabaseNotifyByMetadatabaseUID(Connection connection, String metadatabaseUID) throws SQLException {
        String sql = "DELETE FROM MetaDatabaseNotify WHERE MetaDatabaseUID = ? ;";

        streamDBUtil.executeUPDATE(connection, sql, metadatabaseUID);

        return "Remove MetaDatabaseNotify success.";
    }

}
