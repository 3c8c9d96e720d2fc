package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Define the interface of DB API related to "notificationlist" table
 *
 * Table: streamjob.notificationlist
 */
public interface IDBNotificationList {
	/**
	 * Table name
	 */
	public static final String TABLE_NAME = "streamjob.notificationlist";

	/**
	 * Column names
	 */
	public static final String[] COLUMN_NAMES = new String[] { "notificationuid", "destinationuid", "destinationtype",
			"activate", "lastupdatetime" };

	/**
	 * Get the record from notificationlist table. The matched record has the same
	 * notification uid and destination uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @param destinationuid
	 *            destination uid
	 * @return The record in notificationlist table. The format of record: <column
	 *         name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public Map<String, Object> getRecord(Connection con, String notificationUid, String destinationuid)
			throws SQLException;

	/**
	 * Get all records from notificationlist table
	 *
	 * @param con
	 *            DB Connection
	 * @return The list of records in notificationlist table. The format of each
	 *         record: <column name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException;

	/**
	 * Get the records of notificationlist table. The matched records have the same
	 * notification uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @return The list of records in notificationlist table. The format of each
	 *         record: <column name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsByNotification(Connection con, String notificationUid)
			throws SQLException;

	/**
	 * Get the records of notificationlist table. The matched records have the same
	 * destination uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param destinationuid
	 *            destination uid
	 * @return The list of records in notificationlist table. The format of each
	 *         record: <column name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsByDestination(Connection con, String destinationuid) throws SQLException;

	/**
	 * Get the activated records of notificationlist table. The matched records have
	 * the same notification uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @return The list of records in notificationlist table. The format of each
	 *         record: <column name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsActivatedByNotification(Connection con, String notificationUid)
			throws SQLException;

	/**
	 * Get the activated records of notificationlist table. The matched records have
	 * the same destination uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param destinationuid
	 *            destination uid
	 * @return The list of records in notificationlist table. The format of each
	 *         record: <column name: column value>.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsActivatedByDestination(Connection con, String destinationuid)
			throws SQLException;

	/**
	 * Insert one record to notificationlist table.
	 *
	 * @param con
	 *            DB Connection
	 * @param record
	 *            The record which will be inserted. The format of record: <column
	 *            name: column value>
	 * @return The number of record has been inserted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int insert(Connection con, Map<String, Object> record) throws SQLException;

	/**
	 * Edit one record to notificationlist table.
	 *
	 * @param con
	 *            DB Connection
	 * @param record
	 *            The record which will be updated. The format of record: <column
	 *            name: column value>
	 * @return The number of record has been updated
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int edit(Connection con, Map<String, Object> record) throws SQLException;

	/**
	 * Delete the matched records. Composite key: notification uid + destination uid
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @param destinationuid
	 *            destination uid
	 * @return The number of record which have been deleted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int delete(Connection con, String notificationUid, String destinationuid) throws SQLException;

	/**
	 * Delete the records which match the notification uid.
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @return The number of record which have been deleted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int deleteByNotification(Connection con, String notificationUid) throws SQLException;

	/**
	 * Check if the input notification uid and destination uid exist in
	 * notificationlist table.
	 *
	 * @param con
	 *            DB Connection
	 * @param notificationUid
	 *            notification uid
	 * @param destinationuid
	 *            destination uid
	 * @return True, the input notification uid and destination uid exist in
	 *         notificationlist table. False, the input notification uid and
	 *         destination uid do not exist in table.
	 * @throws SQLException
	 *             Database operation exception
	 */
	public boolean isRecordExisting(Connection con, String notificationUid, String destinationuid) throws SQLException;

}
