/*
 * Declares the DIS message-queue data access. Lookups by one uid return a record Map and list
 * lookups a Vector of maps. Writes take a Map record or a single key and return an int, and every
 * method declares Exception.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

/**
 * DIS message-queue jobs, tables, output and target servers, and the DIS settings, for the service server's callers. Each call opens and closes its own connection.
 */
public interface IDisMQDAO {

	public Map<String, Object> getMQJobQueueRecord(String jquuid) throws Exception;

	public Vector<Map<String, Object>> getMQJobQueueRecords() throws Exception;

	public int insertDISMQJobQueue(Map<String, Object> record) throws Exception;

	public int updateDISMQJobQueue(Map<String, Object> record) throws Exception;

	public int deleteDISMQJobQueue(String tquid) throws Exception;

	public Map<String, Object> getMQJobTableRecord(String mqjobuid) throws Exception;

	/**
	 * Records for one jquuid, while getMQJobQueueRecords takes no key.
	 */
	public Vector<Map<String, Object>> getMQJobTableRecords(String jquuid) throws Exception;

	public int insertDISMQJobTable(Map<String,Object> record) throws Exception;

	public int updateDISMQJobTable(Map<String,Object> record) throws Exception;

	public int deleteDISMQJobTable(String tuid) throws Exception;

	public int deleteDISMQJobTableByUuid(String tquid) throws Exception;

	/**
	 * The one lookup that returns a String rather than a record map.
	 */
	public String getConnectionXMLData(String connectionuid) throws Exception;

	public Map<String, Object> getMQOutputServerRecord(String tsuuid) throws Exception;

	public int insertDISMQOutputServer(Map<String, Object> record) throws Exception;

	public int updateDISMQOutputServer(Map<String, Object> record) throws Exception;

	public Map<String, Object> getMQOutputServerQueueRecord(String tquuid) throws Exception;

	public int insertDISMQOutputServerQueue(Map<String, Object> record) throws Exception;

	public int updateDISMQOutputServerQueue(Map<String, Object> record) throws Exception;

	public Vector<Map<String, Object>> getMQTargetServerRecords() throws Exception;

	/**
	 * Deletes by a server id rather than a record uid, as deleteDISMQTargetQueueBySid does.
	 */
	public int deleteDISMQTargetServerBySid(String sid) throws Exception;

	public Map<String, Object> getMQTargetQueueRecord(String qid) throws Exception;

	public Vector<Map<String, Object>> getMQTargetQueueRecords(String sid) throws Exception;

	public int deleteDISMQTargetQueue(String tquid) throws Exception;

	public int deleteDISMQTargetQueueBySid(String sid) throws Exception;

	public Vector<Map<String, Object>> getDISConfigRecords() throws Exception;

	/**
	 * Filtered by module and config prefix; getDISConfigRecords takes no filter.
	 */
	public Vector<Map<String, Object>> getDISConfigByPrefixRecords(String module, String configPrefix) throws Exception;
}

