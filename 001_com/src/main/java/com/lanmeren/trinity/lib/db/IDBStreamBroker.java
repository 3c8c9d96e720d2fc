/*
 * Access to the streamjob.broker table. Unlike the Connection-based interfaces, its methods take
 * no Connection and declare JCSRuntimeException instead of SQLException.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamBroker {
	String BROKER_TABLE_NAME = "streamjob.broker";

	String BROKER_COLUMN_NAMES[] = new String[] {
			"brokeruid",
			"brokername",
			"description",
			"activate",
			"protocol",
			"brokerip",
			"brokerport",
			"extendattr"
	};

	public Map<String, Object> getRecord(String uid) throws JCSRuntimeException;
	
	/**
	 * Takes the same uid as getRecord and also returns a single map.
	 */
	public Map<String,Object> getBrokerAlive(String uid) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
	
	public List<Map<String,Object>> getRecordsByUids(Set<String> uids) throws JCSRuntimeException;
	
	public int insert(Map<String, Object> record) throws JCSRuntimeException;
	
	public int delete(String ids) throws JCSRuntimeException;
	
	/**
	 * The key to change, old_ids, is passed separately from the record.
	 */
	public int edit(String old_ids,Map<String, Object> record) throws JCSRuntimeException;
	
	/**
	 * Checks by name; the parameter is called nodename.
	 */
	public boolean isNameExisting(String nodename) throws JCSRuntimeException;
}
