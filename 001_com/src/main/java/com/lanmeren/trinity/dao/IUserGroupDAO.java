/*
 * Declares create, read, update and delete operations for user groups keyed by user_group_uid.
 * Records are passed as Map<String, Object>, and inserts, updates and deletes return an int.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface IUserGroupDAO {

		public Vector<Map<String, Object>> getDBUserGroupRecords() throws Exception;
		public Map<String, Object> getDBUserGroupRecord(String user_group_uid) throws Exception;
		public int insertDBUserGroup(Map<String, Object> record) throws Exception;
		public int updateDBUserGroup(Map<String, Object> record) throws Exception;
		public int deleteDBUserGroup(String user_group_uid) throws Exception;
}
