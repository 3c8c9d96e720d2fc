/*
 * Declares the row operations on CDSJob, each run on a Connection the caller supplies. DBCDSJob
 * implements them.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The CDSJob table. IDBCDSJobVersion repeats these columns and adds VersionID and JobVersionUID.
 */
public interface IDBCDSJob {
	public static final String TABLE_NAME = "CDSJob";
	/**
	 * getRecord and insert in DBCDSJob pass this array along with the SQL built from it, so a
	 * change here changes both the columns read and the columns written.
	 */
	public static final String[] COLUMN_NAMES = { "JobUID", "JobName", "Description", "Activate", "CategoryUID",
			"Status", "CreateUserUID", "XMLData", "DMConfig" };

	public String getJobName(Connection con, String jobUID) throws SQLException;

	public void getRecord(Connection con, String jobUID, Map<String, Object> record) throws SQLException;

	public void getRecordsByCategory(Connection con, String categoryUID, Vector<Map<String, Object>> records) throws SQLException;

	public int insert(Connection con, Map<String, Object> record) throws SQLException;

	public int update(Connection con, Map<String, Object> record) throws SQLException;

	/**
	 * The implementation upper-cases status before storing it, so "c" is saved as "C".
	 */
	public void updateStatus(Connection con, String status, String jobUID) throws SQLException;

	public int delete(Connection con, String jobUID) throws SQLException;

	public boolean isNameExisting(Connection con, String categoryUID, String jobName) throws SQLException;

	/**
	 * Rename check: jobUID is excluded from the name match.
	 */
	public boolean isNameExisting(Connection con, String categoryUID, String jobUID, String jobName) throws SQLException;

	/**
	 * In DBCDSJob this returns 0 and inserts nothing when srcJobUID has no row.
	 */
	public int duplicate(Connection con, String srcJobUID, String newJobUID, String newJobName, String newJobDesc,
			String newCategoryUID) throws SQLException;

	public int moveJob(Connection con, String jobUID, String jobName, String jobDesc, String newCategoryUID) throws SQLException;
}
