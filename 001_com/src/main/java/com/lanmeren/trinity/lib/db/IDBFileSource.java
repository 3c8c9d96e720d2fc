/*
 * Declares JDBC operations on FileSource rows. Inserts and updates take a Map of column values,
 * reads fill a Map or Vector the caller creates, and checks return booleans. The Connection comes
 * from the caller on each call.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSource {
	String TABLE_NAME = "FileSource";
	/**
	 * Twenty-four column names in a fixed order, running from the uid and name through the
	 * directory, file name and pattern settings to xmldata.
	 */
	String[] COLUMN_NAMES = {"filesourceuid", "filesourcename", "description", "filetrigger", "receivedir", "targetdir",
			"completedir", "corruptdir", "duplicatedir", "errordir", "filename", "pattern", "startposition",
			"endposition", "filetype", "minfile", "maxfile", "timeout", "checkduplicate", "filterduplicate", "checkrow",
			"bypasszero", "ftpget", "xmldata"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	int update(Connection conn, String uid, Map<String, Object> rec) throws SQLException;

	int delete(Connection conn, String uid) throws SQLException;

	void getRecord(Connection conn, String uid, Map<String, Object> recs) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

	/**
	 * Category-based reads take the category uid as a String. FSCategoryUID is the column shared
	 * by FileSourceCategory and FileSourceRelation.
	 */
	void getRecordsByCategoryUid(Connection conn, String categoryUid, Vector<Map<String, Object>> recs) throws SQLException;

	void getRecordByName(Connection conn, String name, Map<String, Object> rec) throws SQLException;

	void getRecordsWithoutCategory(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;

	boolean isUidExisting(Connection conn, String uid) throws SQLException;

	boolean isNameExisting(Connection conn, String name) throws SQLException;

	boolean isReferenceJob(Connection conn, String uid) throws SQLException;
}
