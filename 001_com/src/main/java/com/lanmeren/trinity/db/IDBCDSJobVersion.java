/*
 * Declares access to the CDSJobVersion table, whose rows pair a JobUID with a VersionID and also
 * carry a separate JobVersionUID. Reads look up one version by JobVersionUID or by JobUID plus
 * VersionID, list the versions of a job, and return an int from getRecordsByFindMaxVersionID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBCDSJobVersion {
	 public static final String TABLE_NAME = "CDSJobVersion";
	 
	 public static final String[] COLUMN_NAMES = {
			"JobUID",
			"VersionID",
			"JobName",
			"Description",
			"Activate",
			"CategoryUID",
			"Status",
			"CreateUserUID",
			"XMLData",
			"DMConfig",
			"JobVersionUID"
	};
	 
	 public int insert(Connection con, Map<String, Object> record,
						int maxJobUIDInt, String jobNameString) throws SQLException;

	 public void getRecord(Connection con, String jobVersionUID, 
				Map<String, Object> record) throws SQLException;

	 public void getRecords(Connection con , String jobUID, 
				Vector<Map<String, Object>> records) throws SQLException;

	 public void getRecordByVC (Connection con, String jobUID,
			 String versionID, Map<String, Object> record) throws SQLException;

	 public int getRecordsByFindMaxVersionID(Connection con, String jobUID) throws SQLException;

	 /**
	  * Takes an ArrayList<String>, the same list type that DBUtility.executeSelectByDeletedJob
	  * appends to.
	  */
	 public void getRecordsByDeleteJobUID(Connection con, ArrayList<String> jobUIDList) throws SQLException;
	
	 public void getRecordsByOrder(Connection con , String jobUID, 
				Vector<Map<String, Object>> records) throws SQLException;
}
