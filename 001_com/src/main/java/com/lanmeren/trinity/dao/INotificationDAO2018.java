/*
 * Declares a second notification storage contract that reuses the method names of INotificationDAO
 * but drops its type-keyed overloads. Here a uid lookup returns a single Map. List operations act
 * only on a parent uid and a meta list of string lists.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface INotificationDAO2018 {

	public Vector<Map<String, Object>> getDBNotificationRecordByTarget(String target) throws Exception; 

	public Map<String, Object> getDBNotificationRecordByUid(String notificationUid) throws Exception;

	public void updateDBNotification(Map<String, Object> record) throws Exception;

	public int insertDBNotification(Map<String, Object> record) throws Exception;

	public void deleteDBNotification(String notificationUid) throws Exception;

	public boolean isDBNotificationNameExisting(String notificationName, String target) throws Exception;

	/**
	 * Leaves the notification named by exceptNotificationUid out of the duplicate-name check
	 * within the target.
	 */
	public boolean isDBNotificationNameExisting(String notificationName, String target, String exceptNotificationUid) throws Exception;

	
	/**
	 * Takes only the notification uid, with no type argument.
	 */
	public Vector<Map<String, Object>> getDBNotificationListByNotification(String notificationUid) throws Exception;

	public Vector<Map<String, Object>> getDBNotificationListUserDetailByUserUid(String userUid) throws Exception;

	public void insertDBNotificationList(Map<String, Object> record) throws Exception;

	public void insertDBNotificationListByList(String parentUid, List<List<String>> meta) throws Exception;

	public void deleteDBNotificationList(String notificationUid) throws Exception;

	public void deleteDBNotificationListByUserUidList(String parentUid, List<String> userUIDs) throws Exception;

	public void updateDBNotificationListByList(String parentUid, List<List<String>> meta) throws Exception;

}
