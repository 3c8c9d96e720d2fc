/*
 * Declares listing, lookup, insert, update and delete of job queue rows keyed by jobQueueUuid. The
 * insert and update parameters are named fdata and m but share the same Map type, and each write
 * returns an int.
 */
package com.lanmeren.trinity.db.dis;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBDisMQJobQueue {
	public static final String TABLE_NAME = "DisMQJobQueue";
	public static final String[] COLUMN_NAMES = {"JobQueueUuid", "QueueName", "Activate", "Description", "Type"};

	public void getRecords(Connection sqlcon, Vector<Map<String,Object>> v) throws SQLException;	
	public void getRecord(Connection sqlcon, String jobQueueUuid, Map<String,Object> m) throws SQLException;	
	public int update(Connection sqlconn, Map<String,Object> m) throws SQLException;	
	public int insert(Connection sqlconn, Map<String,Object> fdata) throws SQLException;
	public int delete(Connection sqlconn, String jobQueueUuid) throws SQLException;
}
