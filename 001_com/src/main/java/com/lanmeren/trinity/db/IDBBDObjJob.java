package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * The BDObjJob table: the big-data job kinds, by category; their properties are in BDJobProp.
 */
public interface IDBBDObjJob {
	public static final String TABLE_NAME = "BDObjJob";
	public static final String[] COLUMN_NAMES = { "BDJobId", "BDJobName", "BDJobCategory" };

	public void getRecords(Connection con, String category, Vector<Map<String, Object>> records) throws SQLException;
}
