/*
 * Declares the data-access contract for the NotificationList table, which links a notification uid
 * to destinations by DestinationUID and DestinationType, with Activate and NotificationType
 * columns. Writes come singly from a record Map or in bulk from a List of String Lists. The
 * overloads ending in a notificationType argument scope reads, deletes and updates to one
 * notification type.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBNotificationList {
  public static final String TABLE_NAME = "NotificationList";
  
  public static final String[] COLUMN_NAMES = {"NotificationUID", "DestinationUID",
    "DestinationType", "Activate", "NotificationType"};
  
  //NotificationList
  public void getUserGroupByNotification(Connection conn, String uid, Vector<Map<String, Object>> recordList,
      String notificationType) throws SQLException;
  
  public void getUserDetailByUserUid(Connection conn, String uid, Vector<Map<String, Object>> recordList)
      throws SQLException;
  
  public void getRecords(Connection conn, String uid, Vector<Map<String, Object>> recordList)
      throws SQLException;
  
  /**
   * Overload of getRecords that also takes notificationType, placed before the out-parameter
   * Vector.
   */
  public void getRecords(Connection conn, String uid, String notificationType, 
		  Vector<Map<String, Object>> recordList)
	      throws SQLException;
  
  public void insert(Connection conn, Map<String, Object> record) throws SQLException;
  
  /**
   * Bulk counterpart of insert: it takes the notification uid once, a List of String Lists, and a
   * notificationType, where insert takes a single record Map.
   */
  public void insertByList(Connection conn, String uid, List<List<String>> notificationList, String notificationType) throws SQLException;
  
  public void delete(Connection conn, String uid) throws SQLException;
  
  /**
   * Removes entries for one notification by a list of user uids; the overload below adds a
   * notificationType.
   */
  public void deleteByUserUidList(Connection conn, String notificationUid, List<String> userUidList) throws SQLException;
  
  public void updateByList(Connection conn, String uid, List<List<String>> list) throws SQLException;
  
  //Notification TypeB
  public void deleteByUserUidList(Connection conn, String notificationUid, List<String> userUidList, 
		  String notificationType) throws SQLException;
  
  /**
   * This and updateTypeBByList have identical parameter lists, so the compiler cannot catch a call
   * to the wrong one.
   */
  public void updateByList(Connection conn, String uid, List<List<String>> list, String notificationType) throws SQLException;
  
  public void delete(Connection conn, String uid, String notificationType) throws SQLException;
  
  public void updateTypeBByList(Connection conn, String uid, List<List<String>> list, String notificationType) throws SQLException;
}
