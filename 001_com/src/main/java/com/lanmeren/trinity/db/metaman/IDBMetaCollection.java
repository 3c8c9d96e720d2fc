/*
 * Declares reads from metaman.MetaCollection and lists its five columns. It offers a list read
 * into a vector, plus a single-record read by collection UID that fills a caller-supplied map.
 */
package com.lanmeren.trinity.db.metaman;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBMetaCollection {
    String TABLE_NAME = "metaman.MetaCollection";

    String[] COLUMN_NAMES = new String[] {
            "CollectionUuid",
            "CollectionName",
            "SecondName",
            "Description",
            "ExtendAttribute"
    };

    void getRecords(Connection con, Vector<Map<String, Object>> records) throws SQLException;

    void getRecord(Connection con, String collectionUid, Map<String, Object> record) throws SQLException;

}
