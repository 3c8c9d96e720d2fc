/*
 * Access to streamjob.brokerstatushistory, a log keyed by logid with a brokeruid on each entry,
 * with no Connection parameter.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IDBStreamBrokerStatusHistory {
	String BROKERSTATUSHISTORY_TABLE_NAME = "streamjob.brokerstatushistory";

	String BROKERSTATUSHISTORY_COLUMN_NAMES[] = new String[] {
			"logid",
			"brokeruid",
			"status",
			"logtime",
			"logcontent"
	};

	public int insert(Map<String, Object> record) throws JCSRuntimeException;
	
	/**
	 * getAll takes no filter and returns every entry as a list.
	 */
	public List<Map<String,Object>> getAll() throws JCSRuntimeException;
	
	public List<Map<String,Object>> getRecordsByBroker(String brokeruid) throws JCSRuntimeException;
	
	/**
	 * Deletes one entry by its Integer logid, while deleteByBroker and deleteByTime remove by
	 * brokeruid or by an end time.
	 */
	public int delete(Integer logid) throws JCSRuntimeException;
	
	public int deleteByBroker(String brokeruid) throws JCSRuntimeException;
	
	public int deleteByTime(Date endTime) throws JCSRuntimeException;
}
