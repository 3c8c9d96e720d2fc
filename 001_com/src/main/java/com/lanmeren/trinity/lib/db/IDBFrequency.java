/*
 * Declares JDBC operations on Frequency rows, addressed by uid or name. Reads are written into a
 * Map or Vector the caller supplies, and the Connection is passed on every call.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFrequency {
	String TABLE_NAME = "Frequency";
	/**
	 * Nine column names in fixed order; FrequencyUID matches the key column listed in
	 * FrequencyList and FrequencyRelation.
	 */
	String[] COLUMN_NAMES = {"FrequencyUID", "FrequencyName", "Description", "Activate", "LastCheckDateTime",
			"ManuallyEdit", "ByWCalendar", "WCalendarUid", "Xmldata"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	int delete(Connection conn, String uid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecord(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	void getRecordExByUID(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

	/**
	 * The category uid comes after the Vector here, the reverse of the argument order in
	 * IDBFileSource.getRecordsByCategoryUid, so check the order when moving calls between the two.
	 */
	void getRecordsByCategory(Connection conn, Vector<Map<String, Object>> recs, String categoryUid) throws SQLException;

	void getRecordsWithoutCategory(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

	boolean isUidExisting(Connection conn, String uid) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;

	boolean isReferenceJob(Connection conn, String uid) throws SQLException;
}
