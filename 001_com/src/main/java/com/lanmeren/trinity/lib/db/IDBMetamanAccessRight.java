/*
 * Adds a per-person lookup, returning a List of row maps, to
 * com.lanmeren.trinity.db.metaman.IDBAccessRight.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBMetamanAccessRight extends com.lanmeren.trinity.db.metaman.IDBAccessRight {
    List<Map<String, Object>> getRecordsByPeople(Connection con, String PeopleUID) throws SQLException;
}
