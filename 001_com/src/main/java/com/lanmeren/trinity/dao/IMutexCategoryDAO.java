/*
 * Declares the data access contract for mutex categories, for the relations that file each mutex
 * uid under a category, and for mutex records looked up through those categories. Every method
 * throws Exception, so callers handle storage failures themselves. Single rows come back as
 * Map<String, Object>, and result sets as a Vector of such maps. The methods follow the embedded
 * table comments: relation methods first, then category methods, then combined methods that read
 * across both.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface IMutexCategoryDAO 
{
	//MUTEX_RELATION 資料表異動
	public Vector<Map<String, Object>> getDBMutexRelationRecords() throws Exception;
	public Vector<Map<String, Object>> getDBMutexRelationRecordsByMutexCategory(String mutexCategoryUid) throws Exception;
	/**
	 * Looks up one relation by the pair of uids and returns a single map rather than a Vector.
	 */
	public Map<String, Object> getDBMutexRelationRecordsByMutexRelation(String mexUid, String targetMutexUid) throws Exception;
	public int insertDBMutexRelation(Map<String, Object> record) throws Exception;
	public int deleteDBMutexRelationByMutex(String mexUid) throws Exception;
	/**
	 * Removes one relation identified by both uids and returns nothing, whereas
	 * deleteDBMutexRelationByMutex takes only the mutex uid and returns an int.
	 */
	public void deleteDBMutexRelation(String mexUid , String targetMexUid) throws Exception;
	/**
	 * Takes the mutex uid plus a source and a target category uid, so a caller moving a mutex must
	 * already know the category it currently sits in.
	 */
	public int moveDBMutexRelation(String mutexUid, String srcMutexCategoryUid, String targetMutexCategoryUid) throws Exception;
	
	//MUTEX_CATEGORY 資料表異動
	public Vector<Map<String, Object>> getDBMutexCategoryRecords() throws Exception;
	public Map<String, Object> getDBMutexCategoryRecord(String mutexCategoryUid) throws Exception;
	public boolean isDBMutexCategoryNameExisting(String mutexCategoryName) throws Exception;
	/**
	 * Same name check as the one-argument overload, with a category uid passed alongside the name.
	 */
	public boolean isDBMutexCategoryNameExisting(String mutexCategoryName, String mutexCategoryUid) throws Exception;
	public boolean isDBMutexCategoryContainMutex(String mutexCategoryUid) throws Exception;
	public int insertDBMutexCategory(Map<String, Object> record) throws Exception;
	public int updateDBMutexCategory(Map<String, Object> record) throws Exception;
	public int deleteDBMutexCategory(String mutexCategoryUid) throws Exception;

	//MUTEX_RELATION、MUTEX_CATEGORY綜合分析
	public Map<String, Object> getDBMutexRecord(String mutexUid) throws Exception;
	/**
	 * Two overloads: this one receives a whole record map, and the next receives a category uid
	 * string.
	 */
	public Vector<Map<String, Object>> getDBMutexRecordsByMutexCategory(Map<String, Object> mexRecord) throws Exception;
	public Vector<Map<String, Object>> getDBMutexRecordsByMutexCategory(String mexCategoryUid) throws Exception;
	public boolean isDBMutexNameExisting(String mexCategoryUid, String mexName) throws Exception;
	public boolean isDBMutexNameExisting(String mexCategoryUid, String mexName, String mexUid) throws Exception;
	public int insertDBMutex(Map<String, Object> record) throws Exception;
	public void updateDBMutex(Map<String, Object> record) throws Exception;
	public int deleteDBMutex(String mutexUid) throws Exception;
}
