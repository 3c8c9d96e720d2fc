/*
 * Declares insert, read and delete on FileSourceRelation, whose rows pair an FSCategoryUID with a
 * FileSourceUID.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSourceRelation {
	String TABLE_NAME = "FileSourceRelation";
	String[] COLUMN_NAMES = {"FSCategoryUID", "FileSourceUID"};

	int insert(Connection conn, Map<String, Object> rec) throws SQLException;

	/**
	 * Links can be removed from either side: by category uid here, or by file source uid in
	 * deleteByFileSourceUid.
	 */
	int deleteByCategoryUid(Connection conn, String categoryUid) throws SQLException;

	int deleteByFileSourceUid(Connection conn, String fileSourceUid) throws SQLException;

	void getRecords(Connection conn, Vector<Map<String, Object>> recs) throws SQLException;
}
