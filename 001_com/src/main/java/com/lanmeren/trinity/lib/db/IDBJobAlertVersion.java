package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stands alone rather than extending an interface from com.lanmeren.trinity.db. Every method here is
 * keyed by a job version uid.
 */
public interface IDBJobAlertVersion {
	static final String TABLE_NAME = "JobAlertVersion";

	static final String[] COLUMN_NAMES = {"JobVersionUID", "JobUID", "CheckMode", 
		"StartinTime", "FinishinTime", "AvgTime"
	};

	int insert(Connection dbConnection, Map<String, Object> record) throws SQLException;

	/**
	 * Fills the caller's map with the row for one job version.
	 */
	void getRecord(Connection dbConnection, String jobVersionUid, Map<String, Object> record) throws SQLException;

	void deleteByJobVersionUid(Connection dbConnection, String jobVersionUid) throws SQLException;

}
