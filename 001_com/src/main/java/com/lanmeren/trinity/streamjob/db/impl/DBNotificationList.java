/*
 * Reads and writes rows of streamjob.notificationlist, each identified by the pair of
 * notificationuid and destinationuid, so a notification can have many destination rows and a
 * destination many notification rows. Queries come from StreamDBUtil builders over COLUMN_NAMES,
 * with WHERE clauses and placeholders appended here. Any exception during a query is rethrown as
 * an SQLException wrapping the cause. Lookups by one side of the pair return lists, and lookups by
 * the whole pair return a single map or a boolean. Statements prepared for writes are closed in
 * finally blocks, with close errors ignored.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBNotificationList;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBNotificationList implements IDBNotificationList {

	private static DBNotificationList dbNotificationList;

	private DBNotificationList() { }

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DBNotificationList getInstance() {
		if (dbNotificationList == null) {
			dbNotificationList = new DBNotificationList();
		}

		return dbNotificationList;
	}

	@Override
	public Map<String, Object> getRecord(Connection con, String notificationuid, String destinationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? AND destinationuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid, destinationuid);

			// An absent pair yields an empty map rather than null, and if several rows share the
			// pair, only the first is returned.
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByNotification(Connection con, String notificationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? ");

		try {
			// Returns every destination row of the notification, activated or not;
			// getRecordsActivatedByNotification narrows this to rows flagged '1'.
			return StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByDestination(Connection con, String destinationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		builder.append(" WHERE destinationuid = ? ");

		try {
			// Returns every notification row linked to the destination, whatever its activate
			// value.
			return StreamDBUtil.executeSELECT(con, builder.toString(), destinationuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsActivatedByNotification(Connection con, String notificationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? AND activate = '1' ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsActivatedByDestination(Connection con, String destinationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		// Only rows whose activate value equals the string '1' are returned for this destination.
		builder.append(" WHERE destinationuid = ? AND activate = '1' ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), destinationuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		// lastupdatetime is removed before the INSERT is built, so the database is left to fill
		// that column.
		list.remove("lastupdatetime");
		String[] array = list.toArray(new String[list.size()]);

		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.notificationlist", array);

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			// Binds COLUMN_NAMES[0] to [3] to parameters 1 to 4 in order. The statement therefore
			// needs the list without lastupdatetime to hold exactly those four names in that
			// order. A value that is not a String fails its cast, and the catch wraps that
			// failure.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { }
			}
		}
	}

	@Override
	public int edit(Connection con, Map<String, Object> record) throws SQLException {
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		list.remove("lastupdatetime");
		String[] array = list.toArray(new String[list.size()]);

		// The builder gets the count 2, and the binding below assumes the statement ends with
		// placeholders for the first two columns after those for the rest.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.notificationlist", array, 2);

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());

			// Parameters 1 and 2 take COLUMN_NAMES[2] and [3], and parameters 3 and 4 take [0] and
			// [1]. The first two columns are bound last, the same pair that getRecord and delete
			// match on.
			s.setString(1, (String) record.get(COLUMN_NAMES[2]));
			s.setString(2, (String) record.get(COLUMN_NAMES[3]));
			s.setString(3, (String) record.get(COLUMN_NAMES[0]));
			s.setString(4, (String) record.get(COLUMN_NAMES[1]));

			int ret = s.executeUpdate();
			s.clearParameters();

			return ret;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { }
			}
		}
	}

	@Override
	public int delete(Connection con, String notificationuid, String destinationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.notificationlist");
		builder.append(" WHERE notificationuid = ? AND destinationuid = ? ");

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, notificationuid);
			s.setString(2, destinationuid);

			// Returns 0, not an error, when the pair is absent.
			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { }
			}
		}
	}

	@Override
	public int deleteByNotification(Connection con, String notificationuid) throws SQLException {
		// Removes every destination row of the notification in one statement, leaving the
		// notification row itself in place.
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.notificationlist");
		builder.append(" WHERE notificationuid = ? ");

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, notificationuid);

			return s.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (SQLException e) { }
			}
		}
	}

	@Override
	public boolean isRecordExisting(Connection con, String notificationuid, String destinationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notificationlist", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? AND destinationuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid, destinationuid);

			// Loads the matching rows and reports whether at least one came back.
			return recordList.size() >= 1;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
