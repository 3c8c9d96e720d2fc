/*
 * Access to streamjob.jobcategory with no Connection parameter. Rows carry a parentuid, which
 * getRecordsByParent takes as its filter.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamJobCategory {
	String JOBCATEGORY_TABLE_NAME = "streamjob.jobcategory";

	String JOBCATEGORY_COLUMN_NAMES[] = new String[] {
			"categoryuid",
			"parentuid",
			"categoryname",
			"description",
			"activate",
			"extendattr"
	};

	public Map<String, Object> getRecord(String uid) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
	
	/**
	 * Filters by a Set of uids, so none of them repeat.
	 */
	public List<Map<String,Object>> getRecordsByUids(Set<String> uids) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getRecordsByParent(String parentuid) throws JCSRuntimeException;

	public int insert(Map<String, Object> record) throws JCSRuntimeException;
	
	/**
	 * edit takes old_uid separately from the record.
	 */
	public int edit(String old_uid,Map<String,Object> record) throws JCSRuntimeException;
	
	public int delete(String uid) throws JCSRuntimeException;
	
	/**
	 * The parameter is spelled catagoryName; the matching column is categoryname.
	 */
	public boolean isNameExisting(String catagoryName) throws JCSRuntimeException;
}
