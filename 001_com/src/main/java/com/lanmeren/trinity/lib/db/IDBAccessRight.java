/*
 * Declares deletes, an update and an existence check keyed by a people UID, an object UID or both,
 * along with batch insert and batch update over lists of column maps.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds batch and key-based operations to the inherited com.lanmeren.trinity.db.IDBAccessRight. Every
 * method uses the caller's Connection and passes SQLException through.
 */
public interface IDBAccessRight extends com.lanmeren.trinity.db.IDBAccessRight {

    public int deleteByPeopleUIDsWithObjectUID(Connection connection, Set<String> uids, String objectUID) throws SQLException;
    
    public int batchUpdate(Connection connection, List<Map<String, Object>> records) throws SQLException;
    
    public int batchInsert(Connection connection, List<Map<String, Object>> records) throws SQLException;
    
    public int deleteByObjectWithRet(Connection connection, String objectUID) throws SQLException;
    public int deleteByPeopleWithRet(Connection connection, String peopleUID) throws SQLException;

    /**
     * This member and the two after it lack the public modifier, which changes nothing because
     * interface methods are implicitly public.
     */
    int deleteByPKs(Connection connection, String peopleUID, String objectUID) throws SQLException;

    int update(Connection connection, String objectUID, String peopleUID, Map<String, Object> record)
            throws SQLException;

    boolean isPKsExisting(Connection connection, String objectUID, String peopleUID) throws SQLException;
    
}
