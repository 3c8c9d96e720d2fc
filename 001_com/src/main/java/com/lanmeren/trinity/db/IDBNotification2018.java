/*
 * Declares a second contract over the same Notification table, with the same nine column names as
 * IDBNotification but without its type-specific delete and update overloads. Here getRecordByUid
 * fills a single Map. The column array is duplicated rather than shared, so a column change must
 * be made in both interfaces.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBNotification2018 {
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
		      
	  public void getRecordsByTargetUid(Connection conn,
	      Vector<Map<String, Object>> recordList, String uid) throws SQLException;
	  
	  public void getRecordByUid(Connection conn, String uid, Map<String, Object> record)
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
	   * Adds notificationType to the three-argument name check, so a name may recur under
	   * different types.
	   */
	  public boolean isNameExisting(Connection conn, 
		      String notificationShortName,
		      String targetUid,
		      String notificationType) throws SQLException;
	  
	  public void getRecordByName(Connection conn, String name, String targetUid,
	      Map<String, Object> record) throws SQLException;

}
