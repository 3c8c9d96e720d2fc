/*
 * Declares storage for notifications, selected by a target string, and for the notification lists
 * tied to each notification through a parent uid. Many list operations come in pairs, one plain
 * and one taking an extra type string, so callers pick the overload that matches whether entries
 * are split by type. Unlike INotificationDAO2018, getDBNotificationRecordByUid here returns a
 * Vector instead of a single Map.
 */
package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface INotificationDAO {

	public Vector<Map<String, Object>> getDBNotificationRecordByTarget(String target) throws Exception; 

	public Vector<Map<String, Object>> getDBNotificationRecordByUid(String notificationUid) throws Exception;

	public void updateDBNotification(Map<String, Object> record) throws Exception;

	public int insertDBNotification(Map<String, Object> record) throws Exception;

	public void deleteDBNotification(String notificationUid) throws Exception;

	public boolean isDBNotificationNameExisting(String notificationName, String target) throws Exception;

	/**
	 * Leaves the notification named by exceptNotificationUid out of the name check within the
	 * target.
	 */
	public boolean isDBNotificationNameExisting(String notificationName, String target, String exceptNotificationUid) throws Exception;

	public void updateByUidAndType(Map<String, Object> record) throws Exception;
	
	/**
	 * Separate B variant of updateByUidAndType, taking the same kind of record map.
	 */
	public void updateByUidAndTypeB(Map<String, Object> record) throws Exception;

	/**
	 * Overloads the single-uid delete with a parent uid and a type string.
	 */
	public void deleteDBNotification(String removedParentUid, String type) throws Exception;
	
	public Vector<Map<String, Object>> getDBNotificationListByNotification(String notificationUid, String type) throws Exception;

	public Vector<Map<String, Object>> getDBNotificationListUserDetailByUserUid(String userUid) throws Exception;

	public void insertDBNotificationList(Map<String, Object> record) throws Exception;

	/**
	 * meta is a list of string lists, written under parentUid with the given type.
	 */
	public void insertDBNotificationListByList(String parentUid, List<List<String>> meta, String type) throws Exception;

	public void deleteDBNotificationList(String notificationUid) throws Exception;

	public void deleteDBNotificationListByUserUidList(String parentUid, List<String> userUIDs) throws Exception;

	public void updateDBNotificationListByList(String parentUid, List<List<String>> meta) throws Exception;

	public void deleteDBNotificationList(String parentUid, String type) throws Exception;

	public void deleteDBNotificationListByUserUidList(String parentUid, List<String> userUIDs, String type) throws Exception;

	public void updateDBNotificationListByList(String parentUid, List<List<String>> meta, String type) throws Exception;

	public void updateTypeBByList(String parentUid, List<List<String>> metaB, String type) throws Exception;

}
