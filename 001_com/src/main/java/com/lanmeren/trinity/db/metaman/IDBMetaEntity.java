/*
 * Declares reads from metaman.MetaEntity, whose nine columns include InstanceUuid. Its methods
 * list the entities of one instance, return an instance UID for a given entity UID as a String, or
 * load a single entity record into a caller-supplied map.
 */
package com.lanmeren.trinity.db.metaman;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaEntity {
    String TABLE_NAME = "metaman.MetaEntity";

    String[] COLUMN_NAMES = new String[] {
            "EntityUuid",
            "InstanceUuid",
            "EntityName",
            "SecondName",
            "Description",
            "EntityType",
            "Ddl",
            "ExtendAttribute",
            "LastUpdated"
    };

    void getRecordsByMI(Connection con, String instanceUid, Vector<Map<String, Object>> records) throws SQLException;

    String getMetaInstanceUidByME(Connection con, String entityUid) throws SQLException;

    void getRecord(Connection con, String entityUid, Map<String, Object> record) throws SQLException;
}
