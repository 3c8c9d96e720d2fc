/*
 * Adds an insert to the inherited com.lanmeren.trinity.db.IDBDomainVariable contract, plus a name
 * check that also takes a domain uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBDomainVariable extends com.lanmeren.trinity.db.IDBDomainVariable {
    int insert(Connection conn, Map<String, Object> rec) throws SQLException;
    boolean isNameExisting(Connection conn, String domainVariableName, String domainUid) throws SQLException;
}
