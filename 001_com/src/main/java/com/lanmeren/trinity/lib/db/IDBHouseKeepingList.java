/*
 * Extends the inherited list contract with batch and single inserts, reads by uid and target uid,
 * deletes, and a batch update.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public interface IDBHouseKeepingList extends com.lanmeren.trinity.db.IDBHouseKeepingList {
    /**
     * insert and update take a Vector of row maps, while ninsert takes one row map.
     */
    int insert(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

    int ninsert(Connection conn, Map<String, Object> rec) throws SQLException;

    /**
     * getRecordByUid and deleteByUid take both a uid and a target uid.
     */
    void getRecordByUid(Connection conn, String uid, String targetUid, Map<String, Object> rec) throws SQLException;

    void getRecordByTargetUid(Connection conn, String targetUid, Vector<Map<String, Object>> recs) throws SQLException;

    /**
     * A Set of target uids holds no duplicates, so each uid is passed only once.
     */
    void getRecordByTargetUids(Connection conn, Set<String> targetUids,
        Vector<Map<String, Object>> recs) throws SQLException;

    void getRecords(Connection conn, String uid, Vector<Map<String, Object>> recs) throws SQLException;

    int deleteByUid(Connection conn, String uid, String targetUid) throws SQLException;

    int deleteByTarget(Connection conn, String targetUid) throws SQLException;

	int update(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
}
