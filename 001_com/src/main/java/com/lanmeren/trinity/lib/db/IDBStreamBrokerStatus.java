/*
 * Access to streamjob.brokerstatus, whose columns are brokeruid, status, lastupdatetime and
 * logcontent. Its methods take no Connection and declare JCSRuntimeException.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamBrokerStatus {
	String BROKERSTATUS_TABLE_NAME = "streamjob.brokerstatus";

	String BROKERSTATUS_COLUMN_NAMES[] = new String[] {
			"brokeruid",
			"status",
			"lastupdatetime",
			"logcontent"
	};

	public Map<String, Object> getRecord(String uid) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
	
	/**
	 * Filters by a Set of uids, so the uids passed in cannot repeat.
	 */
	public List<Map<String,Object>> getRecordsByUids(Set<String> uids) throws JCSRuntimeException;
	
	public int insert(Map<String, Object> record) throws JCSRuntimeException;
	
	/**
	 * edit takes old_uid separately from the record.
	 */
	public int edit(String old_uid, Map<String, Object> record) throws JCSRuntimeException;
	
	public int delete(String uid) throws JCSRuntimeException;
}
