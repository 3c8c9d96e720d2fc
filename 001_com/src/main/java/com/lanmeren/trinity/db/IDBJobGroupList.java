/*
 * Declares access to the JobGroupList table, whose two columns pair a job group UID with a job
 * UID. Reads take a caller-owned Vector of row maps. Both inserts and all three deletes return
 * void, so callers learn of a failure only through SQLException.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobGroupList {
	final String TABLE_NAME = "JobGroupList"; 
	final String[] COLUMN_NAMES = {"JobGroupUID","JobUID"};
	
	void getJobsByGroup(Connection connection,String jobGroupUID,Vector<Map<String,Object>> records) throws SQLException;
	void getJobDetailByJobUid(Connection connection,String jobUid,Vector<Map<String,Object>> records) throws SQLException;
	void insert(Connection connection,Map<String,Object> aRecord) throws SQLException;
	/**
	 * Takes the group UID once plus a list of job UID strings, instead of one map per row as
	 * insert does.
	 */
	void insertByList(Connection connection,String jobGroupUID,List<String> jobStringList) throws SQLException;
	void deleteByGroup(Connection connection,String jobGroupUID) throws SQLException;
	/**
	 * Scoped to one group: takes the group UID and the job UIDs for it, while deleteByJob takes
	 * only a job UID.
	 */
	void deleteByJobUidList(Connection connection,String jobGroupUID,List<String> jobStringList) throws SQLException;
	void deleteByJob(Connection connection,String jobUID) throws SQLException;
}
