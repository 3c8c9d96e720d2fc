/*
 * Declares JDBC access to FreqExclude rows, each pairing a frequency uid with an exclude frequency
 * uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFreqExclude {
	String TABLE_NAME = "FreqExclude";
	String[] COLUMN_NAMES = {"frequencyuid", "excludefrequencyuid"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int delete(Connection conn, String frequencyUid) throws SQLException;

	/**
	 * deleteByPKs and isPKsExisting take both uids to address one pair, while delete takes only
	 * the frequency uid.
	 */
	int deleteByPKs(Connection conn, String frequencyUid, String excludeFrequencyUid) throws SQLException;

	void getRecordsByExcludeFreqUid(Connection conn, String excludeFrequencyUid, Vector<Map<String, Object>> recs) throws SQLException;

	boolean isPKsExisting(Connection conn, String frequencyUid, String excludeFrequencyUid) throws SQLException;
}
