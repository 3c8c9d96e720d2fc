/*
 * Declares storage operations for mutex records and for the jobs attached to each mutex, keyed by
 * mutex uid. Mutex rows travel as Map<String, Object>. Job lists passed in for bulk changes are
 * List<Map<String, String>>, while job lists read back are Vector<Map<String, Object>>.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IMutexDAO {

	public Vector<Map<String, Object>> getDBMutexRecords() throws Exception;

	public Map<String, Object> getDBMutexRecordByUid(String mutexUid) throws Exception;
	
	/** 更新 MUTEX */
	public void updateDBMutex(Map<String, Object> newDBMutex) throws Exception;
	
	/** 新增 MUTEX */
	public int insertDBMutex(Map<String, Object> newDBMutex) throws Exception;

	public int deleteDBMutex(String mutexUid) throws Exception;

	public boolean isDBMutexNameExisting(String mutexName) throws Exception;

	public boolean isDBMutexNameExisting(String mexName, String mextUid) throws Exception;

	
	public Vector<Map<String, Object>> getDBMutexJobsByMutex(String mutexUid) throws Exception;
	public Vector<Map<String, Object>> getDBMutexJobDetailByJobUid(String jobUid) throws Exception;
	
	public void insertDBMutexJob(Map<String, Object> dbJobRecord) throws Exception;
	/**
	 * Bulk overload that inserts the given job maps under one mutex uid, instead of taking a
	 * single prepared record.
	 */
	public void insertDBMutexJob(String mutexUid, List<Map<String, String>> mexJobs) throws Exception;
	public void updateDBMutexJob(String mutexUid, List<Map<String, String>> mexJobs) throws Exception;
	
	public void deleteDBMutexJobByMutex(String mutexUid) throws Exception;
	/**
	 * Deletes only the listed job uids under the given mutex uid, unlike deleteDBMutexJobByMutex,
	 * which takes the mutex uid alone.
	 */
	public void deleteDBMutexJobByJobUidList(String mutexUid, List<String> mexJobUids) throws Exception;
	public void deleteDBMutexJobByJobUid(String jobUid) throws Exception;
	
}
