/*
 * Declares insert, read and delete on FrequencyRelation, whose rows pair a FreqCategoryUID with a
 * FrequencyUID. Deletion is keyed by frequency uid.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequencyRelation {
	String TABLE_NAME = "FrequencyRelation";
	String[] COLUMN_NAMES = {"FreqCategoryUID", "FrequencyUID"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int deleteByFreqUid(Connection conn, String frequencyUid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
}
