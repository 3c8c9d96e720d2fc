/*
 * Declares access to versioned job dependency rules. Their columns match JobDependencyRule but
 * replace JobUID with JobDepRuleVersionUID and JobVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IDBJobDependencyRuleVersion
{
  public static final String TABLE_NAME = "JobDependencyRuleVersion";
  public static final String[] COLUMN_NAMES = {
    "JobDepRuleVersionUID", "DepJobUID", "JobVersionUID",
    "Activate", "Description", "Rule", "Synchronized", "Major"};
  
  /**
   * Filters by job UID, version id and refVersionUID together, and fills the vector.
   */
  public void getRecords(Connection connection,String jobUID,String versionID,Vector<Map<String,Object>> records,String refVersionUID)
          throws SQLException;

  /**
   * The version number and both version UIDs arrive as separate arguments beside the records
   * vector.
   */
  public void insertMany(Connection connection,
                                Vector<Map<String, Object>> records,int versionID,String jobVersionUID,String jobDepRuleVersionUID) throws
      SQLException;
  
  public void deleteByJobVersionUid(Connection conn ,String jobUID)
          throws SQLException;

}
