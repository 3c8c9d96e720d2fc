/*
 * Declares a single lookup that turns a JDBC type code, together with catalog, function id, tree
 * label and database, into a database type name.
 */
package com.lanmeren.trinity.lib.util;

public interface IDBTypeMapping {

    public String getDBType(String catalog, int functionId, int jdbcType, String treeLabel, String database);
}
