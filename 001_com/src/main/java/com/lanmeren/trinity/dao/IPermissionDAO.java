/*
 * Declares reads of users, roles, role members and access-right settings, plus writes for access
 * rights and per-user personal settings. Lookups by a user key take a pk string and return either
 * a single string or a Vector of records. loadAccessRight instead returns access-right records
 * grouped as Vectors under string keys.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface IPermissionDAO 
{
	public Vector<Map<String, Object>> getDBUserRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBUserRecords(String pk) throws Exception;	
		
	/**
	 * These three lookups each take the same pk string and return one String field for that user.
	 */
	public String getDBUserIDbyUID(String pk) throws Exception;
	
	public String getDBUserNamebyUID(String pk) throws Exception;

	public String getDBUserInRoleHomeDir(String pk) throws Exception;
		
	//取得物件的權限設定，並比對與User的關係
	public Vector<Map<String, Object>> getDBAccessRightRecordsByObject(String objectUID) throws Exception;
	
	//取得權限設定，跟目前登入的Role有關
	public Vector<Map<String, Object>> getDBAccessRightRecordsByPeople(String currentRoleUID) throws Exception;

	//work way :  get all data from access_right data
	public Vector<Map<String, Object>> getDBAccessRightRecords() throws Exception;
	
	public void deleteDBAccessRightByObject(String objectUID) throws Exception;
	
	public int insertDBAccessRight(Map<String, Object> record) throws Exception;
	
	public Map<String, Vector<Map<String, Object>>> loadAccessRight() throws Exception;
	
	//取得角色View 
	public Vector<Map<String, Object>> getDBAccessRightRecordsPermissionView() throws Exception;
	
	public Vector<Map<String, Object>> getDBRoleMemberRecords() throws Exception;
	
	public Vector<Map<String, Object>> getDBRoleMemberRecordByUids(String roleUID, String memberUID) throws Exception;
	
	public Vector<Map<String, Object>> getDBRoleRecords() throws Exception;
	
	
	public Vector<Map<String, Object>> getTrinityConfig()  throws Exception;
	
	public Vector<Map<String, Object>> getUserPersonalSetting(String user_uid) throws Exception;
	
	/**
	 * Deletes by the pair of a date string and a user uid. insertUserPersonalSetting takes a whole
	 * Vector of records in one call.
	 */
	public void deleteUserPersonalSettingByPK(String date, String user_uid) throws Exception;

	public void insertUserPersonalSetting(Vector<Map<String, Object>> records) throws Exception;
}
