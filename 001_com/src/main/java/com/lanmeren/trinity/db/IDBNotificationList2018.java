/*
 * Declares a contract for the NotificationList table whose COLUMN_NAMES lists four columns,
 * without the NotificationType that IDBNotificationList includes, and none of whose methods take a
 * notification type. checkNotificationTypeColumnExist returns a boolean from the Connection, so a
 * caller can test for that column at runtime.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBNotificationList2018 {
	
	public static final String TABLE_NAME = "NotificationList";
	  
	public static final String[] COLUMN_NAMES = {"NotificationUID", "DestinationUID",
	    "DestinationType", "Activate"};
	
	
	//NotificationList
	public void getUserGroupByNotification(Connection conn, String uid, Vector<Map<String, Object>> recordList)
	      throws SQLException;
	  
	  public void getUserDetailByUserUid(Connection conn, String uid, Vector<Map<String, Object>> recordList)
	      throws SQLException;
	  
	  public void getRecords(Connection conn, String uid, Vector<Map<String, Object>> recordList)
	      throws SQLException;
	  
	  public void insert(Connection conn, Map<String, Object> record) throws SQLException;
	  
	  public void insertByList(Connection conn, String uid, List<List<String>> notificationList) throws SQLException;
	  
	  public void delete(Connection conn, String uid) throws SQLException;
	  
	  public void deleteByUserUidList(Connection conn, String notificationUid, List<String> userUidList) throws SQLException;
	  
	  public void updateByList(Connection conn, String uid, List<List<String>> list) throws SQLException;
	  
	  /**
	   * Takes only the Connection and returns the answer directly, rather than through an
	   * out-parameter.
	   */
	  public boolean checkNotificationTypeColumnExist(Connection conn) throws SQLException;
}
