/*
 * Creates, updates, deletes and looks up rows of metaman.metacollection, and checks whether a uid
 * or a name already exists. Single-row reads fill a caller-supplied map and list reads fill a
 * caller-supplied vector.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * MetaCollection table interface.
 */
public interface IDBMetaCollection {

    public static final String TABLE_NAME = "metaman.metacollection";
    public static final String[] COLUMN_NAMES = {
            "collectionuuid", "collectionname", "secondname", "description", "extendattribute"
    };

    public int insert(Connection con, Map<String, Object> rMap) throws SQLException;

    public int update(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public int delete(Connection con, String uid) throws SQLException;

    public void getRecords(Connection con, Vector<Map<String, Object>> vec) throws SQLException;

    public void getRecord(Connection con, String uid, Map<String, Object> rMap) throws SQLException;

    public boolean isUidExisting(Connection con, String uid) throws SQLException;

    /**
     * Takes only the name with no parent uid, unlike IDBMetaEntity.isNameExisting, which also
     * takes an instance uid.
     */
    public boolean isNameExisting(Connection con, String name) throws SQLException;

    public boolean isReferenceDatabase(Connection con, String CollectionUID) throws SQLException;

}
