/*
 * Declares reads of agent update log rows, returned as Lists of row maps rather than written into
 * caller containers. One read takes a Set of agent uids, one takes a single agent uid, and one
 * takes no filter.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBJCSAgentUpdateLog {
	List<Map<String, Object>> findLatestByAgentUIDs(Connection conn, Set<String> agentUids) throws SQLException;

	List<Map<String, Object>> findAllByAgentUID(Connection conn, String agentUID) throws SQLException;
	
	List<Map<String, Object>> findAllLatest(Connection conn) throws SQLException;
}
