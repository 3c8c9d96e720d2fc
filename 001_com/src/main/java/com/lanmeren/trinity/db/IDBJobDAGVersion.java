/*
 * Declares access to stored versions of job DAGs. A version row repeats the DAG's columns and adds
 * VersionID and JobDAGVersionUID. insert receives those two values as separate arguments next to
 * the record map.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public interface IDBJobDAGVersion
{
  //table name.
  public final static String TABLE_NAME = "JobDAGVersion";
  /**
   * Eighteen columns: the DAG fields through XMLData, then VersionID, JobDAGVersionUID,
   * OnlineDateTime and OfflineDateTime.
   */
  public final static String[] COLUMN_NAMES = {"JobDAGUID", "DAGName", "Description",
                                        "Activate", "DomainUID", "FrequencyUID", "CategoryUID",
                                        "SuppressJobDomain", "BypassError", "TxDateRule", "TxOffsetDay",
                                        "Status", "CreateUserUID", "XMLData","VersionID","JobDAGVersionUID","OnlineDateTime","OfflineDateTime"};


  public void getRecord(Connection connection, String jobDAGUID,
                        Map<String, Object> record) throws SQLException;
  
  /**
   * Picks one version by DAG UID plus version id. The id is a String here, while insert takes
   * versionID as an int.
   */
  public void getRecordForVC(Connection connection, String jobDAGUID, String versionId,
          Map<String, Object> record) throws SQLException;
  
  /**
   * The one lookup that returns an int instead of filling an output argument.
   */
  public int  getRecordsByFindMaxVersionID(Connection connection,String jobDAGUID)
          throws SQLException;
  
  public void getRecordsByDeleteJobUID(Connection connection,
                                           ArrayList<String> jobDAGUIDList)
                                               throws SQLException;
  
  public void getRecordsByOrder(Connection connection,String jobDagUID,Vector<Map<String,Object>> records)
          throws SQLException;
  
  /**
   * The version number and version UID come in as arguments rather than inside the record map.
   */
  public int insert(Connection connection, Map<String, Object> record,int versionID,String jobDAGVersionUID) throws SQLException;
  
  public void deleteByJobDAGUid(Connection conn, String jodbDagUid)
          throws SQLException;
  
}
