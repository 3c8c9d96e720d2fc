/*
 * Declares the data-access contract for received-file log entries: a table name, twelve column
 * names, reads keyed by task uid, job uid or both, and two delete forms. Each method runs on the
 * caller's JDBC Connection, fills caller-supplied collections or returns an int, and throws
 * SQLException on failure.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBReceivedFileLog
{
  /**
   * The table name begins with View_, while the delete methods below take a Connection and key
   * values like the other tables.
   */
  public static final String TABLE_NAME = "View_ReceiveFileLog";
  /**
   * Twelve names, ending with ControlFileName and JobName after the file fields.
   */
  public static final String[] COLUMN_NAMES = new String[]{"TaskUID" ,
                                                           "JobUID" ,
                                                           "ReceiveFileName" ,
                                                           "FileSourceUID" ,
                                                           "FileSize" ,
                                                           "FileCreatedDatetime" ,
                                                           "FileReceivedDatetime" ,
                                                           "RecordCount" ,
                                                           "FileStatus" ,
                                                           "CurrentPath" ,
                                                           "ControlFileName",
                                                           "JobName" };
  public void getRecordsByTaskUID(Connection connection ,
                                  String uid ,
                                  Vector<Map<String , Object>> vector) throws SQLException;
  public void getRecordsByJobUID(Connection connection ,
                                 String uid ,
                                 Vector<Map<String , Object>> vector) throws SQLException;

  /**
   * Combines the two single-key reads: both a task uid and a job uid are passed, and matches go
   * into the caller's Vector.
   */
  public void getRecordsByTaskUIDandJobUID(Connection connection ,
                                  String taskUid , String jobUID ,
                                  Vector<Map<String , Object>> vector) throws SQLException;
  
  /**
   * Three-key delete that also takes the received file name.
   */
  public int delete(Connection connection,
                    String taskUID,
                    String jobUID,
                    String receiveFileName) throws SQLException;
  
  /**
   * Two-key overload that takes only task and job uids, without a file name.
   */
  public int delete(Connection connection,
                    String taskUID,
                    String jobUID) throws SQLException;
}
