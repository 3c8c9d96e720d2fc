/*
 * Declares access to stored versions of job flows. A version row repeats the flow's columns and
 * adds VersionID and JobFlowVersionUID. insert receives those two values as separate arguments
 * next to the record map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBJobFlowVersion
{
  //table name.
  public final static String TABLE_NAME = "JobFlowVersion";
  /**
   * Eighteen columns: the sixteen JobFlow columns with VersionID and JobFlowVersionUID inserted
   * after XMLData.
   */
  public final static String[] COLUMN_NAMES = {"JobFlowUID","FlowName", "Description",
                                        "Activate", "DomainUID", "FrequencyUID", "CategoryUID",
                                        "SuppressJobDomain", "BypassError", "TxDateRule", "TxOffsetDay",
                                        "Status", "CreateUserUID", "XMLData","VersionID","JobFlowVersionUID","OnlineDateTime","OfflineDateTime"};


  public void getRecord(Connection connection, String jobFlowUID,
                        Map<String, Object> record) throws SQLException;
  
  /**
   * Picks one version by flow UID plus version id. The id is a String here, while insert takes
   * versionID as an int.
   */
  public void getRecordForVC(Connection connection, String jobFlowUID, String versionId,
          Map<String, Object> record) throws SQLException;
  
  /**
   * The one lookup that returns an int instead of filling an output argument.
   */
  public int  getRecordsByFindMaxVersionID(Connection connection,String jobFlowUID)
          throws SQLException;
  
  public void getRecordsByDeleteJobUID(Connection connection,
                                           ArrayList<String> jobFlowUIDList)
                                               throws SQLException;
  
  public void getRecordsByOrder(Connection connection,String jobFlowUid,Vector<Map<String,Object>> records)
          throws SQLException;
  
  /**
   * The version number and version UID come in as arguments rather than inside the record map.
   */
  public int insert(Connection connection, Map<String, Object> record,int versionID,String jobFlowVersionUID) throws SQLException;
  
  public void deleteByJobFlowUid(Connection conn, String jodbFlowUid)
          throws SQLException;
  
}
