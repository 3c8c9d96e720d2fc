/*
 * Declares the data-access contract for job alert rows in streamjob.jobalert. Each alert carries
 * both a job uid and a broker uid. Reads are by log id, job, broker, job and broker, type, or
 * filter in count, list and paged forms. Writes cover single and batch insert and update. Deletes
 * work by id, job, broker, job and broker, time range or filter. All methods use a caller-supplied
 * Connection.
 */
package com.lanmeren.trinity.streamjob.db;

import com.lanmeren.trinity.streamjob.service.model.OrderInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamJobAlert 
{
	public static final String TABLE_NAME = "streamjob.jobalert";
	/**
	 * Same columns as the broker alert table, plus jobuid after logid.
	 */
	public static final String[] COLUMN_NAMES = {"logid", "jobuid", "brokeruid", "alertcontent", "alerttype", "dismiss", "alerttime", 
		"dismissuser", "dismissip", "comment", "dismisstime"};
	
	public Map<String, Object> getRecord(Connection connection, Integer logId) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;

	public List<Map<String, Object>> getRecordsByJob(Connection connection, String jobUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByJobAndBroker(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByType(Connection connection, String alertType) throws SQLException;
	
	/**
	 * Shares its six String filters with the two filtered list methods, so a total and a page can
	 * be fetched for one set of conditions.
	 */
	public Integer getCountByConditions(Connection connection, String jobUid, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByConditions(Connection connection, String jobUid, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
	
	/**
	 * orders gives the sort as OrderInfo entries. startRow and rowCount are boxed Integers that
	 * bound the page.
	 */
	public List<Map<String, Object>> getRecordsByConditionsPaging(Connection connection, String jobUid, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime, List<OrderInfo> orders, Integer startRow, Integer rowCount) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int batchInsert(Connection connection, List<Map<String, Object>> records) throws SQLException;
	
	public int update(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int batchUpdate(Connection connection, List<Map<String, Object>> records) throws SQLException;
	
	public int delete(Connection connection, Integer logId) throws SQLException;
	
	public int deleteByJob(Connection connection, String jobUid) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public int deleteByJobAndBroker(Connection connection, String jobUid, String brokerUid) throws SQLException;
	
	/**
	 * Time bounds are passed as Strings.
	 */
	public int deleteByTime(Connection connection, String startTime, String endTime) throws SQLException;
	
	/**
	 * Takes the same six filters as the filtered reads.
	 */
	public int deleteByConditions(Connection connection, String jobUid, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
}
