/*
 * Names the JobTargetMetaTableVersion table and its columns, which add UpdateTxDateFlag beyond the
 * source version table, and declares a filtered read and a bulk insert.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Standalone interface for JobTargetMetaTableVersion. It does not extend any interface from
 * com.lanmeren.trinity.db.
 */
public interface IDBJobTargetMetaTableVersion {
	static final String TABLE_NAME = "JobTargetMetaTableVersion";

	static final String[] COLUMN_NAMES = { "JobTARMetaTableVersionUID", "MetaTableUID", "JobVersionUID", "Activate",
			"Description", "UpdateTxDateFlag"
	};

	/**
	 * Filters by metaTableUid then jobVersionUid and fills the caller's Vector.
	 */
	void getRecords(Connection dbConnection, String metaTableUid, String jobVersionUid, Vector<Map<String, Object>> records, String orderBy)
			throws SQLException;

	/**
	 * One versionNo, userUid and major per call, for every row passed.
	 */
	void insertMany(Connection dbConnection, Vector<Map<String, Object>> versionObjects, int versionNo, String userUid, String major)
			throws SQLException;

}
