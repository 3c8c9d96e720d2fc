/*
 * Declares access to system alert rows: a caller passes an open Connection, gets rows back as
 * column-keyed maps and gets int counts from writes. Lookups filter on six string conditions, with
 * the alert time range given as a single string. One query returns the count for those conditions
 * and another returns a page, sorted by a list of OrderInfo objects.
 */
package com.lanmeren.trinity.streamjob.db;

import com.lanmeren.trinity.streamjob.service.model.OrderInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamSystemAlert {
	
	public static final String TABLE_NAME = "streamjob.systemalert";
	
	/**
	 * Eleven column names, logid first; get and delete select rows by an Integer logid rather than
	 * by a string uid.
	 */
	public static final String[] COLUMN_NAMES = {
		"logid",
		"module",
		"ip",
		"alertcontent",
		"alerttype",
		"dismiss",
		"alerttime",
		"dismissuser",
		"dismissip",
		"comment",
		"dismisstime"
	};
	
	public Map<String, Object> get(Connection connection, Integer logid) throws SQLException;
	
	public List<Map<String, Object>> getAll(Connection connection) throws SQLException;
	
	public Integer getCountByConditions(Connection connection, String moduleName, String ip, String alertContent,
			String alertType, String dismiss, String alertTimeRange) throws SQLException;
	
	public List<Map<String, Object>> getByConditions(Connection connection, String moduleName, String ip, String alertContent,
			String alertType, String dismiss, String alertTimeRange) throws SQLException;
	
	/**
	 * Adds sort rules, a start index and a page size to the six filters it shares with
	 * getCountByConditions.
	 */
	public List<Map<String, Object>> getByConditionsAndPaging(Connection connection, String moduleName, String ip, String alertContent,
			String alertType, String dismiss, String alertTimeRange, List<OrderInfo> orderInfos, Integer startIndex, Integer pageSize) throws SQLException;
	
	public List<String> getExistingModules(Connection connection) throws SQLException;
	
	public int insert(Connection connection, Map<String, Object> record) throws SQLException;
	
	/**
	 * Records arrive as a Set, so maps that are equal by content are already a single element when
	 * the call begins.
	 */
	public int batchInsert(Connection connection, Set<Map<String, Object>> records) throws SQLException;
	
	public int update(Connection connection, Map<String, Object> record) throws SQLException;
	
	public int batchUpdate(Connection connection, Set<Map<String, Object>> records) throws SQLException;
	
	public int delete(Connection connection, Integer logid) throws SQLException;
	
	public int batchDelete(Connection connection, Set<Integer> logids) throws SQLException;

	public int deleteByConditions(Connection connection, String moduleName, String ip, String alertContent,
			String alertType, String dismiss, String alertTimeRange) throws SQLException;
	
}
