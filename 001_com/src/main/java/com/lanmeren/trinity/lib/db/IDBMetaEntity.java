/*
 * Works on metaman.MetaEntity, whose rows carry both an EntityUuid and an InstanceUuid. Deletes
 * and lookups act either on one entity or on all entities of one MIUid. Single-entity reads fill a
 * caller map, while per-MIUid reads fill a vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaEntity table interface.
 */
public interface IDBMetaEntity {

    public static final String TABLE_NAME = "metaman.MetaEntity";
    public static final String[] COLUMN_NAMES = {
            "EntityUuid", "InstanceUuid", "EntityName", "SecondName", "Description", "EntityType", "Ddl", "Status", "ExtendAttribute", "LastUpdated"
    };

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    /**
     * Returns void, unlike the int-returning insert and deletes, so callers get nothing back from
     * it beyond a possible SQLException.
     */
    public void update(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public int deleteByEntityUid(Connection con, String entityUid) throws SQLException;

    public int deleteByInstanceUid(Connection con, String instanceUid) throws SQLException;

    public void getRecordsByME(Connection con, String metaEntityUid, Map<String, Object> map) throws SQLException;

    public void getRecordsByMIAndMEName(Connection con, String MIUid, String metaEntityName, Map<String, Object> map) throws SQLException;

    public void getRecordsByMI(Connection con, String MIUid, Vector<Map<String, Object>> vecRecords) throws SQLException;

    public void getRecordsByMIAndType(Connection con, String MIUid, String METype, Vector<Map<String, Object>> vecRecords) throws SQLException;

    /**
     * Name checks are scoped by the MIUid argument, while isUidExisting takes the uid alone.
     */
    public boolean isNameExisting(Connection con, String MIUid, String name) throws SQLException;

    public boolean isUidExisting(Connection con, String uid) throws SQLException;

}
