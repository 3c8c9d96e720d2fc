/*
 * Declares the data-access contract for the Notification table, whose nine columns tie a
 * notification to a target through TargetUID and TargetType. Besides the base reads and writes,
 * further overloads add a target uid or a notification type to delete, update and name checks.
 * Every call uses a caller-owned Connection and caller-supplied out-parameters.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBNotification {
  public static final String TABLE_NAME = "Notification"; 
  
  public static final String[] COLUMN_NAMES = {"NotificationUID", 
      "NotificationName", 
      "Description", 
      "TargetUID", 
      "NotificationType",
      "NotificationTiming", 
      "TargetType",
      "AttachLog",
      "XmlData"};
	      
  //Notification
  public void getRecordsByTargetUid(Connection conn,
      Vector<Map<String, Object>> recordList, String uid) throws SQLException;
  
  /**
   * Same parameters as getRecordsByTargetUid, so callers choose between the two by name alone.
   */
  public void getRecordsByTargetUidDistType(Connection conn,
	      Vector<Map<String, Object>> recordList, String uid) throws SQLException;
  
  /**
   * Fills a Vector of Maps even for a single uid, whereas the matching method in
   * IDBNotification2018 fills one Map.
   */
  public void getRecordByUid(Connection conn, String uid, Vector<Map<String, Object>> recordList)
      throws SQLException;
  
  public void delete(Connection conn, String notificationUid) throws SQLException;
  
  public void deleteByJob(Connection conn, String jobId) throws SQLException;
  
  public int insert(Connection conn,  Map<String, Object> record)
      throws SQLException;

  public void update(Connection conn, Map<String, Object> record)
      throws SQLException;
  
  public boolean isNameExisting(Connection conn, 
      String notificationShortName,
      String targetUid) throws SQLException;
  
  /**
   * The four-argument overload adds notificationType, so a name check can be narrowed to one type.
   */
  public boolean isNameExisting(Connection conn, 
	      String notificationShortName,
	      String targetUid,
	      String notificationType) throws SQLException;
  
  public void getRecordByName(Connection conn, String name, String targetUid,
      Map<String, Object> record) throws SQLException;
  
  //Notification TypeB
  public void delete(Connection conn, String notificationUid, String targetUid) throws SQLException;
  
  /**
   * Both of these take only a record Map, so the uid and type they match on can only come from
   * entries in that Map.
   */
  public void updateByUidAndType(Connection conn,  Map<String, Object> record) throws SQLException;
  
  public void updateByUidAndTypeB(Connection conn,  Map<String, Object> record) throws SQLException;

}
