/*
 * Extends the mask interface with one batch read that takes a set of job DAG uids and returns a
 * list of record maps.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.db.IDBDAGMask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJobDAGMask extends IDBDAGMask {

	List<Map<String, Object>> getRecordsByJobDAGUids(Connection dbConnection, Set<String> jobDagUids) throws SQLException;

}
