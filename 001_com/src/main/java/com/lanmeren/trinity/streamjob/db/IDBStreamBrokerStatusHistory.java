/*
 * Declares access to broker status history rows in streamjob.brokerstatushistory. It supports
 * appending a row, listing all rows or one broker's rows, and deleting by log id, by broker or by
 * time. Each method uses the caller's Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IDBStreamBrokerStatusHistory 
{
	public static final String BROKERSTATUSHISTORY_TABLE_NAME = "streamjob.brokerstatushistory";
	public static final String[] BROKERSTATUSHISTORY_COLUMN_NAMES = {"logid","brokeruid","status","logtime","logcontent"};
	
	public int insert(Connection connection, Map<String, Object> brokerStatusHistoryRecord) throws SQLException;
	
	public List<Map<String, Object>> getAll(Connection connection) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public int delete(Connection connection, Integer logId) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
	
	/**
	 * Takes a java.util.Date, while the alert tables pass time bounds as Strings.
	 */
	public int deleteByTime(Connection connection, Date time) throws SQLException;
}
