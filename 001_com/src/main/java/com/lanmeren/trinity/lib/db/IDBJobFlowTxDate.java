/*
 * Adds one batch read to the base IDBJobFlowTxDate interface, taking a set of job flow uids and
 * returning a list.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobFlowTxDate extends com.lanmeren.trinity.db.IDBJobFlowTxDate{

	List<Map<String, Object>> getRecordsByJobFlowUids(Connection dbConnection, Set<String> jobFlowUids) throws SQLException;

}
