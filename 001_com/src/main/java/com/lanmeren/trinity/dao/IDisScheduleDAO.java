/*
 * Declares get, insert, update and delete of schedule records by UID as string-keyed maps;
 * metatable schedules get only get, insert and update.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;

public interface IDisScheduleDAO {

	public Map<String, Object> getScheduleByUid(String uid) throws Exception;
	
	public int insertSchedule(Map<String, Object> recordMap) throws Exception;
	
	public int updateSchedule(Map<String, Object> recordMap) throws Exception;

	public int deleteSchedule(String uid) throws Exception;
	
	public Map<String, Object> getMetatableSchedule(String uid) throws Exception;
	
	public int insertMetatableSchedule(Map<String, Object> recordMap) throws Exception;
	
	public int updateMetatableSchedule(Map<String, Object> recordMap) throws Exception;
}
