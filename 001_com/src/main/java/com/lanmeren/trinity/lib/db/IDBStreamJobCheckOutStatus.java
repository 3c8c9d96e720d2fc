/*
 * Access to streamjob.streamjobcheckoutstatus, which records the user, IP, note and time of a job
 * checkout, with no Connection parameter.
 */
package com.lanmeren.trinity.lib.db;

import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDBStreamJobCheckOutStatus {
	String STREAMJOBCHECKOUTSTATUS_TABLE_NAME = "streamjob.streamjobcheckoutstatus";

	/**
	 * The array ends with a trailing comma, which Java allows and which adds no element.
	 */
	String STREAMJOBCHECKOUTSTATUS_COLUMN_NAMES[] = new String[] {
			"jobuid",
			"checkoutuseruid",
			"checkoutip",
			"checkoutnote",
			"checkoutdatetime",
	};

	public Map<String, Object> getRecord(String uid) throws JCSRuntimeException;

	public int insert(Map<String,Object> record) throws JCSRuntimeException;
	
	public int delete(String uid) throws JCSRuntimeException;
	
	public List<Map<String,Object>> getAllRecords() throws JCSRuntimeException;
	
	/**
	 * The only method here with no throws clause; it takes a Set named instances.
	 */
	public List<Map<String, Object>> getRecords(Set<String> instances);
}
