/*
 * Implements the CDSJob reads and writes with parameterized SQL. Reads fill the caller's Map or
 * Vector through DBUtility, and most writes return the affected-row count. duplicate composes
 * getRecord and insert, so it copies every COLUMN_NAMES value and overrides only the uid, name,
 * description, category and status.
 */
package com.lanmeren.trinity.db.impl;

import com.lanmeren.trinity.db.DBUtility;
import com.lanmeren.trinity.db.IDBCDSJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * JDBC access to the CDSJob table, on the caller's connection.
 */
public class DBCDSJob implements IDBCDSJob {

	@Override
	public String getJobName(Connection con, String uid) throws SQLException {
		return DBUtility.executeSystemFunction(con, "SELECT JobName FROM CDSJob WHERE JobUID = ?", uid);
	}

	@Override
	public void getRecord(Connection con, String uid, Map<String, Object> record) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES) + " WHERE JobUID = ?";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, record, uid);
	}

	@Override
	public void getRecordsByCategory(Connection con, String uid, Vector<Map<String, Object>> records) throws SQLException {
		String sqltext = DBUtility.getSELECTStatement(TABLE_NAME, COLUMN_NAMES) + " WHERE CategoryUID = ? ORDER BY JobName";
		DBUtility.executeSELECT(con, sqltext, COLUMN_NAMES, records, uid);
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		return DBUtility.executeUpdate(con, DBUtility.getINSERTStatement(TABLE_NAME, COLUMN_NAMES), COLUMN_NAMES, record);
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// Listed in the order of the placeholders below, with JobUID last for the WHERE clause.
		// CategoryUID, Status and CreateUserUID are left untouched.
		String[] columns = { "JobName", "Description", "Activate", "XMLData", "DMConfig", "JobUID" };
		return DBUtility.executeUpdate(con, "UPDATE CDSJob SET JobName = ?, Description = ?, Activate = ?, XMLData = ?, "
				+ "DMConfig = ? WHERE JobUID = ?", columns, record);
	}

	@Override
	public void updateStatus(Connection con, String status, String uid) throws SQLException {
		// status must not be null, since toUpperCase is called on it.
		DBUtility.executeSQL(con, "UPDATE CDSJob SET Status = ? WHERE JobUID = ?", status.toUpperCase(), uid);
	}

	@Override
	public int delete(Connection con, String uid) throws SQLException {
		return DBUtility.executeSQL(con, "DELETE FROM CDSJob WHERE JobUID = ?", uid);
	}

	@Override
	public boolean isNameExisting(Connection con, String cateUid, String name) throws SQLException {
		// SELECT 1 yields a value for any matching row, so existence is read as a non-null result.
		return DBUtility.executeSystemFunction(con, "SELECT 1 FROM CDSJob WHERE CategoryUID = ? AND JobName = ?",
				cateUid, name) != null;
	}

	@Override
	public boolean isNameExisting(Connection con, String cateUid, String uid, String name) throws SQLException {
		// JobUID <> ? leaves out the job being renamed, so keeping its own name does not count as
		// a clash.
		return DBUtility.executeSystemFunction(con,
				"SELECT 1 FROM CDSJob WHERE CategoryUID = ? AND JobUID <> ? AND JobName = ?", cateUid, uid, name) != null;
	}

	@Override
	public int duplicate(Connection con, String srcUid, String newUid, String newName, String newDesc, String newCateUid)
			throws SQLException {
		Map<String, Object> record = new HashMap<String, Object>();
		getRecord(con, srcUid, record);
		// An unknown srcUid leaves record empty, and the early return of 0 means no row is
		// inserted.
		if (record.isEmpty())
			return 0;
		record.put("JobUID", newUid);
		record.put("JobName", newName);
		record.put("Description", newDesc);
		record.put("CategoryUID", newCateUid);
		// The copy always starts in status C whatever the source's status. Activate,
		// CreateUserUID, XMLData and DMConfig carry over as read.
		record.put("Status", "C");
		return insert(con, record);
	}

	@Override
	public int moveJob(Connection con, String uid, String name, String desc, String newCateUid) throws SQLException {
		// Unlike update, this changes CategoryUID and leaves Activate, XMLData and DMConfig as
		// they are. The uid is bound last.
		return DBUtility.executeSQL(con, "UPDATE CDSJob SET JobName = ?, Description = ?, CategoryUID = ? WHERE JobUID = ?",
				name, desc, newCateUid, uid);
	}
}
