/*
 * Names the JobStreamVersion table and its columns, and declares a filtered read and a bulk insert
 * of stream version rows.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Standalone interface for JobStreamVersion. It does not extend any interface from
 * com.lanmeren.trinity.db.
 */
public interface IDBJobStreamVersion {
	static final String TABLE_NAME = "JobStreamVersion";

	static final String[] COLUMN_NAMES = {"JobStreamVersionUID", "StreamJobUID", "JobVersionUID", "Activate",
		"Description", "Synchronized", "OnlyForActiveJob", "OnlyForLastJob"
	};

	/**
	 * Filters by streamJobUid and versionUid; orderBy is a plain String and rows fill the caller's
	 * Vector.
	 */
	void getRecords(Connection dbConnection, String streamJobUid, String versionUid, 
			Vector<Map<String, Object>> records, String orderBy) throws SQLException;

	/**
	 * versionNo, userUid and major are single values for the whole Vector.
	 */
	void insertMany(Connection dbConnection, Vector<Map<String, Object>> versionObjects, 
			int versionNo, String userUid, String major) throws SQLException;
	
}
