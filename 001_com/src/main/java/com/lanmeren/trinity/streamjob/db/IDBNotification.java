package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Define the interface of DB API related to "notification" table
 *
 * Table: streamjob.notification
 */
public interface IDBNotification {
	/**
	 * Table name
	 */
	public static final String TABLE_NAME = "streamjob.notification";

	/**
	 * Column names
	 */
	public static final String[] COLUMN_NAMES = new String[] { "notificationuid", "notificationname",
			"notificationtype", "notificationtiming", "activate", "description", "targetuid", "targettype", "xmldata",
			"lastupdatetime" };

	/**
	 * Get the record which matches the input notification uid.
	 *
	 * @param connection
	 *            Database connection
	 * @param notificationUid
	 *            Notification uid
	 * @return The map which holds matched record. The format of record: <column
	 *         name : column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public Map<String, Object> getRecord(Connection connection, String notificationUid) throws SQLException;

	/**
	 * Get the record which matches the input notification name and type.
	 *
	 * @param con
	 *            Database connection
	 * @param notificationName
	 *            Notification name
	 * @param notificationType
	 *            Notification type
	 * @return The map which holds matched record. The format of record: <column
	 *         name : column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public Map<String, Object> getRecordByName(Connection con, String notificationName, String notificationType)
			throws SQLException;

	/**
	 * Get all records from table
	 *
	 * @param con
	 *            Database connection
	 * @return The list of records. The format of each record: <column name :
	 *         column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException;

	/**
	 * Get the records which are matched by input notification uid set.
	 *
	 * @param con
	 *            Database connection
	 * @param notificationUidSet
	 *            The notification uids
	 * @return The list of records. The format of each record: <column name
	 *         : column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecords(Connection con, Set<String> notificationUidSet) throws SQLException;

	/**
	 * Get the records which are matched by the target uid.
	 *
	 * @param con
	 *            Database connection
	 * @param targetUid
	 *            The target uid
	 * @return The list of records. The format of each record: <column name
	 *         : column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsByTarget(Connection con, String targetUid) throws SQLException;

	/**
	 * Get the activated records which are matched by the target uid.
	 *
	 * @param con
	 *            Database connection
	 * @param targetUid
	 *            The target uid
	 * @return The list of records. The format of each record: <column name
	 *         : column value>
	 * @throws SQLException
	 *             Database operation exception
	 */
	public List<Map<String, Object>> getRecordsActivatedByTarget(Connection con, String targetUid) throws SQLException;

	/**
	 * Insert one record to table.
	 *
	 * @param con
	 *            Database connection
	 * @param notificationRecord
	 *            The record which needs to be inserted
	 * @return The number of records have been inserted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int insert(Connection con, Map<String, Object> notificationRecord) throws SQLException;

	/**
	 * Edit one record in table.
	 *
	 * @param con
	 *            Database connection
	 * @param notificationRecord
	 *            The record which uid matches the uid in the table
	 * @return The number of records have been updated
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int edit(Connection con, Map<String, Object> notificationRecord) throws SQLException;

	/**
	 * Delete the record which notification uid is the same as the input
	 * notification uid
	 *
	 * @param con
	 *            Database connection
	 * @param notificationUid
	 *            The notification uid
	 * @return The number of records have been deleted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int delete(Connection con, String notificationUid) throws SQLException;

	/**
	 * Delete the record which target uid is the same as the input target uid
	 *
	 * @param con
	 *            Database connection
	 * @param targetUid
	 *            The target uid
	 * @return The number of records have been deleted
	 * @throws SQLException
	 *             Database operation exception
	 */
	public int deleteByTarget(Connection con, String targetUid) throws SQLException;

	/**
	 * Check the whether record notification uid exists in table or not
	 *
	 * @param con
	 *            Database connection
	 * @param notificationUid
	 *            The notification uid which will be checked
	 * @return True if record exists, false if record does not exist
	 * @throws SQLException
	 *             Database operation exception
	 */
	public boolean isRecordExisting(Connection con, String notificationUid) throws SQLException;

	/**
	 * Check the whether record notification name exists in table or not
	 *
	 * @param con
	 *            Database connection
	 * @param notificationName
	 *            The notification name which will be checked
	 * @param notificationType
	 *            The notification type
	 * @return True if record exists, false if record does not exist
	 * @throws SQLException
	 *             Database operation exception
	 */
	public boolean isNameExisting(Connection con, String notificationName, String notificationType)
			throws SQLException;

	/**
	 * Overload that also matches notificationTiming, so it checks a narrower set of rows than the
	 * name-and-type version above.
	 */
	public boolean isNameExisting(Connection con, String notificationName, String notificationType,
			String notificationTiming) throws SQLException;
}
