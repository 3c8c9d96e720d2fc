/*
 * Extends the flow mask interface with one batch read that takes a set of job flow uids and
 * returns a list of record maps.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.db.IDBFlowMask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobFlowMask extends IDBFlowMask {

	List<Map<String, Object>> getRecordsByJobFlowUids(Connection dbConnection, Set<String> jobFlowUids) throws SQLException;

}
