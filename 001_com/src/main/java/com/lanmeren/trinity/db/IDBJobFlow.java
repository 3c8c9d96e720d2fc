/*
 * Declares the data access contract for job flows. Reads select by flow UID, name, category,
 * domain, frequency or working calendar. Writes return an int, and there are status updates,
 * category moves and name-clash checks. Nearly every read returns nothing and fills the map or
 * vector the caller passes in. Every method takes the caller's Connection and declares
 * SQLException. JobFlowVersion carries these same columns plus VersionID and JobFlowVersionUID.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBJobFlow
{
  //table name.
  public static final String TABLE_NAME = "JobFlow";

  // basic sql operation
  public static final String[] COLUMN_NAMES =
  {
    "JobFlowUID", "FlowName", "Description", "Activate", "DomainUID",
    "FrequencyUID", "CategoryUID", "SuppressJobDomain", "BypassError", "TxDateRule",
    "TxOffsetDay", "Status", "CreateUserUID", "XMLData","OnlineDateTime","OfflineDateTime"};

  /**
   * The only read that returns its result directly: the flow name for one flow UID, as a String.
   */
  public String getFlowName(Connection connection, String flowUID) throws
      SQLException;

  public void getRecord(Connection connection, String flowUID,
                        Map<String, Object> record) throws SQLException;

  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  /**
   * Same arguments as getRecords; the output vector is the only result.
   */
  public void getRecordsForExport(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Takes a single flow UID but fills a vector, whereas getRecord fills one map.
   */
  public void getRecordsExByUID(Connection connection, String flowUID,
                              Vector<Map<String, Object>> records) throws
      SQLException;
  public void getRecordsByName(Connection connection, String flowName,
                               Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * Despite the plural name, fills one map, with the same argument shape as
   * getRecordByNameInCategory.
   */
  public void getRecordsByNameInCategory(Connection connection,
                                         String flowName, String categoryUID,
                                         Map<String, Object> record) throws
      SQLException;

  public void getRecordsByCategory(Connection connection, String categoryUID,
                                   Vector<Map<String, Object>> records) throws
      SQLException;
  
  /**
   * Takes the same arguments as getRecordsByCategory.
   */
  public void getRecordsByCategoryEx(Connection connection,
                                             String categoryUID,
                                             Vector<Map<String, Object>> records) throws
                                                                                  SQLException;

  public int insert(Connection connection, Map<String, Object> record) throws
                                                                       SQLException;
  
  /**
   * Same signature as insert, so only the method name tells the two apart.
   */
  public int insertFromVC(Connection connection, Map<String, Object> record) throws
  SQLException;

  public int update(Connection connection, Map<String, Object> record) throws
      SQLException;
  
  /**
   * Returns nothing, unlike update, which returns an int.
   */
  public void updateStatus(Connection connection, String flowUID, String status)throws SQLException;

  public int delete(Connection connection, String flowUID) throws SQLException;

  /**
   * Needs the source and destination category UIDs and a user UID in addition to the flow UID.
   */
  public int moveJobFlow(Connection connection, String flowUID, String
                         srcCategoryUID, String dstCategoryUID, String userUID) throws SQLException;

  public void getRecordsByFrequency(Connection connection, String frequencyUID,
                                    Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * wCalendarUID is not one of COLUMN_NAMES, so this filter looks beyond the flow's own columns.
   */
  public void getRecordsByWCalendar(Connection connection, String wCalendarUID,
                                    Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * These usage queries take no filter beyond the Connection and fill the vector.
   */
  public void getUseFrequencyFlow(Connection connection,
                                  Vector<Map<String, Object>> records) throws
      SQLException;
  
  public void getUseAliasFrequencyFlow(Connection connection,
                                  Vector<Map<String, Object>> records) throws
      SQLException;

  public void getUseExecutionFlow(Connection connection, Vector<Map<String, Object>> records) throws SQLException;
  
  public void getRecordsForAccessRight(Connection connection, Vector<Map<String,
                                           Object>> records) throws SQLException;

  /**
   * Takes the same kinds of arguments as getRecordsByFrequency.
   */
  public void getRecordsByFreq(Connection connection, String FrequencyUID, Vector<Map<String, Object>> records) throws
      SQLException;

  /**
   * domainUID is compared against flows, which carry a DomainUID column.
   */
  public void getRecordsByDomain(Connection connection, String domainUID,
                                 Vector<Map<String, Object>> records) throws SQLException;

  public void getRecordByNameInCategory(Connection connection,
                                        String jobFlowName, String categoryUID,
                                        Map<String, Object> record) throws SQLException;
  /**
   * Takes a list of flow UIDs and writes into flowNameMap, whose keys and values are both Strings.
   */
  public void getNameByUidList(Connection connection,
                               List<String> flowIDList, Map<String, String> flowNameMap)
                               throws SQLException;
  
  public boolean isNameExisting(Connection connection, String flowName, String categoryUID) throws SQLException;

  /**
   * Here jobFlowUID comes after categoryUID. IDBJobFlowCheckOutStatus puts its flow UID before the
   * category, and all arguments are Strings, so a swapped call still compiles.
   */
  public boolean isNameExisting(Connection con, String flowName, String categoryUID, String jobFlowUID) throws SQLException;

}
