/*
 * Declares insert, read and delete on ExcludeFrequencyList, whose rows carry an exclude frequency
 * uid, a seq value, and start and end times.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBExcludeFrequencyList {
	String TABLE_NAME = "ExcludeFrequencyList";
	String[] COLUMN_NAMES = {"excludefrequencyuid", "seq", "starttime", "endtime"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	/**
	 * The single argument is an exclude frequency uid; no seq value is passed.
	 */
	int delete(Connection conn, String excludeFrequencyUid) throws SQLException;

	void getRecordsByExcludeFreqUid(Connection conn, String excludeFrequencyUid, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
}
