/*
 * Declares access to the JobAlertVersion table; each method takes the caller's JDBC Connection and
 * declares SQLException, and rows are found by JobVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDBJobAlertVersion{
	public static final String TABLE_NAME = "JobAlertVersion";
	public static final String COLUMN_NAMES[] = {"JobVersionUID","JobUID","CheckMode","StartinTime","FinishinTime","AvgTime"};
	
	public int insert(Connection connection, Map<String, Object> data) throws SQLException;
	/**
	 * Returns nothing, so the row comes back only through the caller-supplied record map.
	 */
	public void getRecord(Connection connection, String jobVersionUID, Map<String, Object> record) throws SQLException;
	public void deleteByJobVersionUid(Connection connection, String jobVersionUID) throws SQLException;
	
}
