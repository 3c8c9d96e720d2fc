/*
 * Works on metaman.MetaInstance: insert, update and delete by uid, reads of all rows, of one row
 * or of one collection's rows, and a uid existence check. Rows carry a CollectionUuid, matching
 * the collectionuuid column of IDBMetaCollection. Every read fills a container that the caller
 * supplies.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaInstance table interface.
 */
public interface IDBMetaInstance {

    public static final String TABLE_NAME = "metaman.MetaInstance";
    public static final String[] COLUMN_NAMES = {
            "InstanceUuid", "CollectionUuid", "InstanceType", "InstanceName", "Secondname", "Description", "AudoCompare", "PhysicalName", "Status", "ExtendAttribute"
    };

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    public int update(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public int delete(Connection con, String uid) throws SQLException;

    public void getRecords(Connection con, Vector<Map<String, Object>> vec) throws SQLException;

    public void getRecord(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public void getRecordsByCollectionUid(Connection con, String collectionUid, Vector<Map<String, Object>> vec) throws SQLException;

    public boolean isUidExisting(Connection con, String uid) throws SQLException;

}
