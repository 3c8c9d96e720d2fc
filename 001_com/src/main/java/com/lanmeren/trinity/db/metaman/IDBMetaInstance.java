/*
 * Declares reads from metaman.MetaInstance, whose nine columns include CollectionUuid. Callers can
 * load all instances, only those of one collection UID, or a single instance by its UID. Results
 * go into a vector or map that the caller supplies.
 */
package com.lanmeren.trinity.db.metaman;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaInstance {
    String TABLE_NAME = "metaman.MetaInstance";

    String[] COLUMN_NAMES = new String[] {
            "InstanceUuid",
            "CollectionUuid",
            "InstanceType",
            "InstanceName",
            "Secondname",
            "Description",
            "AudoCompare",
            "PhysicalName",
            "ExtendAttribute"
    };

    void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;

    void getRecordsByMCUid(
            Connection con, String collectionUid,
            Vector<Map<String, Object>> records) throws SQLException;

    void getRecord(Connection con, String instanceUid, Map<String, Object> record) throws SQLException;

}
