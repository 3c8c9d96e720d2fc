/*
 * Names the JobSourceMetaTableVersion table and its columns, and declares a filtered read into a
 * caller's Vector and a bulk insert.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Standalone interface for JobSourceMetaTableVersion. It does not extend any interface from
 * com.lanmeren.trinity.db.
 */
public interface IDBJobSourceMetaTableVersion {
	static final String TABLE_NAME = "JobSourceMetaTableVersion";

	static final String[] COLUMN_NAMES = { "MetaTableUID", "JobSRCMetaTableVersionUID", "JobVersionUID", "Activate",
			"Description"
	};

	/**
	 * orderBy is passed as a plain String; rows land in the records Vector.
	 */
	void getRecords(Connection dbConnection, String jobUid, String versionUid, Vector<Map<String, Object>> records, String orderBy)
			throws SQLException;

	/**
	 * versionNo, userUid and major are one value each for the whole Vector of rows.
	 */
	void insertMany(Connection dbConnection, Vector<Map<String, Object>> versionObjects, int versionNo, String userUid, String major)
			throws SQLException;
}
