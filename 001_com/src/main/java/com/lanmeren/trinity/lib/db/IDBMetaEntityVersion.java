/*
 * Versioned counterpart of IDBMetaEntity on metaman.metaentityversion; its columns add version at
 * index 1 and drop Status and LastUpdated. Rows are read by key into a caller vector, or by entity
 * uid plus version into a single map.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaEntityVersion {

    public static final String TABLE_NAME = "metaman.metaentityversion";
    public static final String[] COLUMN_NAMES = {
            "EntityUuid", "version", "InstanceUuid", "EntityName", "SecondName", "Description" ,"EntityType", "Ddl", "ExtendAttribute"
    };

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    public int deleteByEntityUid(Connection con, String entityUid) throws SQLException;

    public int deleteByInstanceUid(Connection con, String entityUid) throws SQLException;

    public void getRecordsByMI(Connection con, String metaEntityUid, Vector<Map<String, Object>> vector) throws SQLException;

    public void getRecordsByME(Connection con, String metaEntityUid, Vector<Map<String, Object>> vector) throws SQLException;

    public void getRecordsByPKs(Connection con, String metaEntityUid, Integer version, Map<String, Object> map) throws SQLException;

    /**
     * Takes no entity uid, so nothing in its argument list limits the maximum to one entity.
     */
    public int getMaxVersion(Connection con) throws SQLException;
}
