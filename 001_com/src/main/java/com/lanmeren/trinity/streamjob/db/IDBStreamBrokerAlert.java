/*
 * Declares the data-access contract for broker alert rows in streamjob.brokeralert. It offers
 * reads by log id, broker or type, and filtered reads in three forms: count, full list and paged
 * list. It also offers single and batch insert and update, and deletes by id, broker, time range
 * or filter. Every call uses a Connection the caller supplies and can throw SQLException.
 */
package com.lanmeren.trinity.streamjob.db;

import com.lanmeren.trinity.streamjob.service.model.OrderInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBStreamBrokerAlert 
{
	public static final String TABLE_NAME = "streamjob.brokeralert";
	/**
	 * Ten alert columns. logid is the Integer key that getRecord and delete take.
	 */
	public static final String[] COLUMN_NAMES = 
	{"logid", "brokeruid", "alertcontent", "alerttype", "dismiss", "alerttime", 
	"dismissuser", "dismissip", "comment", "dismisstime"};
			
	public Map<String, Object> getRecord(Connection connection, Integer logId) throws SQLException;
	
	public List<Map<String, Object>> getAllRecords(Connection connection) throws SQLException;

	public List<Map<String, Object>> getRecordsByBroker(Connection connection, String brokerUid) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByType(Connection connection, String alertType) throws SQLException;
	
	/**
	 * Takes the same five String filters as the two filtered list methods below, so a caller can
	 * get a total and then a page for one set of filters.
	 */
	public Integer getCountByConditions(Connection connection, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
	
	public List<Map<String, Object>> getRecordsByConditions(Connection connection, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
	
	/**
	 * The ordering comes as a list of OrderInfo. startRow and rowCount are boxed Integers that
	 * mark the page window.
	 */
	public List<Map<String, Object>> getRecordsByConditionsPaging(Connection connection, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime, List<OrderInfo> orders, Integer startRow, Integer rowCount) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	/**
	 * Takes a list of record maps in one call, where insert takes a single map.
	 */
	public int batchInsert(Connection connection, List<Map<String, Object>> records) throws SQLException;
	
	public int update(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int batchUpdate(Connection connection, List<Map<String, Object>> records) throws SQLException;
	
	public int delete(Connection connection, Integer logId) throws SQLException;
	
	public int deleteByBroker(Connection connection, String brokerUid) throws SQLException;
	
	/**
	 * The range bounds are Strings, not Date values.
	 */
	public int deleteByTime(Connection connection, String startTime, String endTime) throws SQLException;
	
	public int deleteByConditions(Connection connection, String brokerUid, String alertContent, String alertType, String dismiss, String alertTime) throws SQLException;
}
