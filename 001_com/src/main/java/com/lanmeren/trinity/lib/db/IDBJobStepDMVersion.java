/*
 * Names the JobStepDMVersion table and its three columns, and declares a single read, a read that
 * takes step and version Vectors with a job version uid, and a bulk insert.
 */
package com.lanmeren.trinity.lib.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobStepDMVersion {
	public static final String TABLE_NAME = "JobStepDMVersion";
	public static final String[] COLUMN_NAMES = { 
		"JobStepVersionUID", "ZipFlag", "XMLData"
	};

public void getRecord(Connection dbConnection, String jobStepVersionUid, Map<String, Object> record) throws SQLException;
	
	public void getRecords(Connection dbConnection, Vector<Map<String, Object>> stepObjects, 
												  Vector<Map<String, Object>> versionObjects, String jobVersionUid) throws SQLException;
	
	/**
	 * The int parameter here is named jobStepVersionUid where the other version interfaces take
	 * versionNo, and no major argument is taken.
	 */
	public void insertMany(Connection dbConnection, Vector<Map<String, Object>> stepVersionObjects, int jobStepVersionUid, 
						   String curUserUid) throws SQLException;
	
}
