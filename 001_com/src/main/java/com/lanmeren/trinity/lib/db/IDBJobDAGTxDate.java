/*
 * Adds one batch read to the base IDBJobDAGTxDate interface, taking a set of job DAG uids and
 * returning a list.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobDAGTxDate extends com.lanmeren.trinity.db.IDBJobDAGTxDate{

	List<Map<String, Object>> getRecordsByJobDAGUids(Connection dbConnection, Set<String> jobDagUids) throws SQLException;

}
