/*
 * Reads JCSAgentUpdateLog rows into maps with the keys agentuid, status, timestamp and log. These
 * values are taken by position from SELECT *, so the table's first four columns must be in that
 * order. The two "latest" queries use PostgreSQL's DISTINCT ON together with ORDER BY agentUID,
 * timestamp DESC, which keeps only the newest entry for each agent. Each method closes its
 * statement quietly, and JDBC closes the open result set along with it.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.IDBJCSAgentUpdateLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class DBJCSAgentUpdateLog implements IDBJCSAgentUpdateLog {

	@Override
	public List<Map<String, Object>> findLatestByAgentUIDs(Connection con, Set<String> agentUIDs) throws SQLException {
		List<Map<String, Object>> records = new ArrayList<>();
		// no placeholders can be built for an empty set
		if (agentUIDs.isEmpty()) {
			return records;
		}

		// Builds one "?" per uid and removes the final comma. For example, two uids give "?,?,"
		// and then "?,?".
		String tmp = "";
		for (int i = 0; i < agentUIDs.size(); i++) {
			tmp += "?,";
		}
		tmp = tmp.substring(0, tmp.length()-1);

		String sqltext = "SELECT DISTINCT ON (agentUID) * FROM JCSAgentUpdateLog WHERE agentUID IN (" + tmp + ") ORDER BY agentUID, timestamp DESC";
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = con.prepareStatement(sqltext);
			int index = 1;
			// Values are bound in the set's iteration order, one for each placeholder built above.
			for (String uid : agentUIDs) {
				s.setString(index++, uid);
			}
			rs = s.executeQuery();
			while (rs.next()) {
				Map<String, Object> record = new HashMap<>();
				record.put("agentuid", rs.getString(1));
				record.put("status", rs.getString(2));
				record.put("timestamp", rs.getTimestamp(3));
				record.put("log", rs.getString(4));
				records.add(record);
			}
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
		return records;
	}

	@Override
	public List<Map<String, Object>> findAllByAgentUID(Connection con, String agentUID) throws SQLException {
		String sqltext = "SELECT * FROM JCSAgentUpdateLog WHERE agentUID = ?";
		List<Map<String, Object>> records = new ArrayList<>();
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = con.prepareStatement(sqltext);
			s.setString(1, agentUID);
			rs = s.executeQuery();
			while (rs.next()) {
				Map<String, Object> record = new HashMap<>();
				record.put("agentuid", rs.getString(1));
				record.put("status", rs.getString(2));
				record.put("timestamp", rs.getTimestamp(3));
				record.put("log", rs.getString(4));
				records.add(record);
			}
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
		return records;
	}

	@Override
	public List<Map<String, Object>> findAllLatest(Connection con) throws SQLException {
		String sqltext = "SELECT DISTINCT ON (agentUID) * FROM JCSAgentUpdateLog ORDER BY agentUID, timestamp DESC";
		List<Map<String, Object>> records = new ArrayList<>();
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			s = con.prepareStatement(sqltext);
			rs = s.executeQuery();
			while (rs.next()) {
				Map<String, Object> record = new HashMap<>();
				record.put("agentuid", rs.getString(1));
				record.put("status", rs.getString(2));
				record.put("timestamp", rs.getTimestamp(3));
				record.put("log", rs.getString(4));
				records.add(record);
			}
		} catch (SQLException e) {
			throw e;
		} finally { 
			if (s != null)
				try {
					s.close();
				} catch (SQLException e) {
				}
		}
		return records;
	}

}
