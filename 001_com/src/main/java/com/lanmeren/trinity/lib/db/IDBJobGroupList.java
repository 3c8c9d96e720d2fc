/*
 * Adds one lookup of group list records for a single job group uid, returned as a list.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBJobGroupList extends com.lanmeren.trinity.db.IDBJobGroupList{

	List<Map<String, Object>> getRecordsByJobGroupUid(Connection dbConnection, String jobGroupUid) throws SQLException;
}
