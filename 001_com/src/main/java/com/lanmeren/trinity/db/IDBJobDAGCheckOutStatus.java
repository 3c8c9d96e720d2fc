package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

/**
 * Check-out state of job DAGs, looked up by JobDAGUID: the holder (CheckOutUserUID), the source
 * address (FromIp), the time and a comment. IDBJobFlowCheckOutStatus has the same methods with
 * flow in place of DAG, so keep the two in step when changing either. In duplicate, the five
 * Strings after the connection are source DAG, new name, domain, category and new DAG UID, in that
 * order. Because all of them are Strings, swapped arguments compile and write wrong data.
 */
public interface IDBJobDAGCheckOutStatus
{
  //table name.
  public static final String TABLE_NAME = "Jobdagcheckoutstatus";

  /*table coloumn name*/
  public static final String[] COLUMN_NAMES =
  {
    "JobDAGUID", "FromIp", "CheckOutTime", "Comment", "CheckOutUserUID"
  };

  /**
   * Gets the check out user uid of the specified job dag.
   * @param connection the connection of DB
   * @param dagUID the job dag uid
   * @return the check out user uid
   * @throws SQLException
   */
  public String getCheckOutUserUID(Connection connection, String dagUID) throws SQLException;

  /**
   * Get specified job dag CheckOut information.
   * @param connection the connection of DB
   * @param dagUID the job dag uid
   * @param record the data record to store the record
   * @throws SQLException
   */
  public void getRecord(Connection connection, String dagUID,
                        Map<String, Object> record) throws SQLException;

  /**
   * Gets all the job dag CheckOut information records.
   * @param connection the connection of DB
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecords(Connection connection, Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Gets the job dag CheckOut information by assigned category uid.
   * @param connection the connection of DB
   * @param categoryUID the assigned category uid
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecordsByCategory(Connection connection, String categoryUID,
                                   Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Gets the job dag CheckOut information by assigned job dag name.
   * @param connection the connection of DB
   * @param dagName the assigned job dag name
   * @param records the data records to store the records
   * @throws SQLException
   */
  public void getRecordsByName(Connection connection, String dagName,
                               Vector<Map<String, Object>> records) throws SQLException;

  /**
   * Insert job dag CheckOut information record into database.
   * @param connection the connection of DB
   * @param record the data record to be insert
   * @return the inserted  number of records
   * @throws SQLException
   */
  public int insert(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * Update job dag CheckOut information record.
   * @param connection the connection of DB
   * @param record the data record to be updated
   * @return the updated  number of records
   * @throws SQLException
   */
  public int update(Connection connection, Map<String, Object> record) throws SQLException;

  /**
   * delete specified job dag CheckOut information from database.
   * @param connection  the connection of DB
   * @param dagUID the job dag uid
   * @return the number of deleted records from database
   * @throws SQLException
   */
  public int delete(Connection connection, String dagUID) throws SQLException;

  /**
   * duplicate a job dag CheckOut inforamtion in  database.
   * @param connection the connection of DB
   * @param srcDAGUID the uid of the duplicated job dag
   * @param targetDAGName the name of the new job dag
   * @param domainUID the domain uid
   * @param categoryUID the category uid
   * @param targetDAGUID the uid of new job dag
   * @return the number of duplicated records from database
   * @throws SQLException
   */
  public int duplicate(Connection connection, String srcDAGUID, String targetDAGName, String domainUID, String categoryUID, String targetDAGUID) throws SQLException;
  
  /**
   * move a job from source category to destination category.
   * @param connection
   * @param dagUID job dag uid
   * @param srcCategoryUID source category uid
   * @param dstCategoryUID destination category uid
   * @param UserUID
   * @return
   * @throws SQLException
   */
  public int moveJob(Connection connection, String dagUID, String srcCategoryUID, String dstCategoryUID, String UserUID) throws SQLException;

  /**
   * is DAG name existing under the category uid.
   * @param connection
   * @param dagName
   * @param categoryUID
   * @return
   * @throws SQLException
   */
  public boolean isNameExisting(Connection connection, String dagName,
                                String categoryUID) throws SQLException;
  
  /**
   * Rename overload: excludeDAGUID keeps the DAG's own current name from counting as a clash. The
   * order is name, excluded UID, category, the same as in IDBJobFlowCheckOutStatus. IDBJobFlow's
   * four-argument form puts the category before the flow UID instead.
   */
  public boolean isNameExisting(Connection con, String name, String excludeDAGUID, String categoryUID) throws SQLException;
}
