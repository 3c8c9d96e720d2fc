/*
 * Adds a delete scoped to one job uid and a collection of meta table uids, mirroring the source
 * meta table interface.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

public interface IDBJobTargetMetaTable extends com.lanmeren.trinity.db.IDBJobTargetMetaTable{

	int delete(Connection dbConnection, String jobUid, Collection<String> metaTableUids) throws SQLException;

}
