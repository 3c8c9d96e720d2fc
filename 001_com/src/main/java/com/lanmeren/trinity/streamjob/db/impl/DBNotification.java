/*
 * Reads and writes rows of the streamjob.notification table over a connection supplied by the
 * caller, and opens no connection of its own. Each query is built by a StreamDBUtil builder from
 * the interface's COLUMN_NAMES. A WHERE clause with placeholders is then appended here, and values
 * are passed as bind arguments rather than spliced into the text. Lookups return rows as maps
 * keyed by column name, and writes return the executeUpdate count. Any exception inside a query is
 * rethrown as an SQLException that carries the original as its cause.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBNotification;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance holds no fields of its own, so each method works only on its arguments and
 * the connection it is given.
 */
public class DBNotification implements IDBNotification {

	private static DBNotification dbNotification;

	private DBNotification() { }

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DBNotification getInstance() {
		if (dbNotification == null) {
			dbNotification = new DBNotification();
		}

		return dbNotification;
	}

	@Override
	public Map<String, Object> getRecord(Connection con, String notificationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid);

			// Returns an empty map, never null, when no row has that uid. If several rows match,
			// only the first returned is kept.
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			// Every failure, a SQLException from StreamDBUtil included, is wrapped in a new
			// SQLException, so the driver's own error is reached through getCause.
			throw new SQLException(e);
		}
	}

	@Override
	public Map<String, Object> getRecordByName(Connection con, String targetuid, String name) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE targetuid = ? AND notificationname = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), targetuid, name);

			// Matches on the pair of target and name. An empty map means the pair is absent, and
			// if more than one row shares the pair, only the first is kept.
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAllRecords(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecords(Connection con, Set<String> notificationuids) throws SQLException {
		// An empty set returns at once without a query, since the IN list below would otherwise be
		// an empty "()", which SQL does not accept.
		if (notificationuids.isEmpty()) {
			return new ArrayList<>();
		}

		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE notificationuid IN (");

		// Appends one "?," per uid: three uids give "?,?,?,", and the setLength call below drops
		// the trailing comma to leave "?,?,?".
		notificationuids.forEach((uid) -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		builder.append(");");

		try {
			// The set's iteration order decides which uid fills which placeholder, which does not
			// affect the result because all placeholders sit in the same IN list.
			return StreamDBUtil.executeSELECT(con, builder.toString(), notificationuids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsByTarget(Connection con, String targetuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE targetuid = ? ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), targetuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getRecordsActivatedByTarget(Connection con, String targetuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		// The flag is compared with the string '1', so only rows whose activate value is exactly
		// that are returned.
		builder.append(" WHERE targetuid = ? AND activate = '1' ");

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), targetuid);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// lastupdatetime is dropped from the column list, so the INSERT never sets that column and
		// it is left to the database.
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		list.remove("lastupdatetime");
		String[] array = list.toArray(new String[list.size()]);

		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.notification", array);

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			// Parameters 1 to 9 take COLUMN_NAMES[0] to [8] in order, which lines up with the
			// INSERT columns only while removing lastupdatetime leaves those nine names in front.
			// Each value is cast to String, so a value of another type raises ClassCastException,
			// which the catch wraps in SQLException.
			s.setString(1, (String) record.get(COLUMN_NAMES[0]));
			s.setString(2, (String) record.get(COLUMN_NAMES[1]));
			s.setString(3, (String) record.get(COLUMN_NAMES[2]));
			s.setString(4, (String) record.get(COLUMN_NAMES[3]));
			s.setString(5, (String) record.get(COLUMN_NAMES[4]));
			s.setString(6, (String) record.get(COLUMN_NAMES[5]));
			s.setString(7, (String) record.get(COLUMN_NAMES[6]));
			s.setString(8, (String) record.get(COLUMN_NAMES[7]));
			s.setString(9, (String) record.get(COLUMN_NAMES[8]));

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

		// The builder gets the count 1. The binding below assumes the statement it returns lists
		// the eight remaining columns first and then a single placeholder for the leading column.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.notification", array, 1);

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());

			// Parameters 1 to 8 take COLUMN_NAMES[1] to [8], and the leading column, read last,
			// fills parameter 9.
			s.setString(1, (String) record.get(COLUMN_NAMES[1]));
			s.setString(2, (String) record.get(COLUMN_NAMES[2]));
			s.setString(3, (String) record.get(COLUMN_NAMES[3]));
			s.setString(4, (String) record.get(COLUMN_NAMES[4]));
			s.setString(5, (String) record.get(COLUMN_NAMES[5]));
			s.setString(6, (String) record.get(COLUMN_NAMES[6]));
			s.setString(7, (String) record.get(COLUMN_NAMES[7]));
			s.setString(8, (String) record.get(COLUMN_NAMES[8]));
			s.setString(9, (String) record.get(COLUMN_NAMES[0]));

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
	public int delete(Connection con, String notificationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.notification");
		builder.append(" WHERE notificationuid = ? ");

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, notificationuid);

			// Returns 0 rather than throwing when no row has that uid.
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
	public int deleteByTarget(Connection con, String targetuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.notification");
		// Removes every notification row of the target in one statement. Rows of
		// streamjob.notificationlist that refer to those notifications are not touched by this
		// method.
		builder.append(" WHERE targetuid = ? ");

		PreparedStatement s = null;

		try {
			s = con.prepareStatement(builder.toString());
			s.setString(1, targetuid);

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
	public boolean isRecordExisting(Connection con, String notificationuid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE notificationuid = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), notificationuid);

			// Fetches the full matching rows and only checks that at least one came back.
			return recordList.size() >= 1;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String targetuid, String nfcname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		builder.append(" WHERE targetuid = ? AND notificationname = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), targetuid, nfcname);

			return recordList.size() >= 1;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean isNameExisting(Connection con, String targetuid, String notificationuid, String nfcname) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.notification", COLUMN_NAMES);
		// Leaves out the row with the given notificationuid, so a record is not counted against
		// its own name. For a target whose only notification is uid U named N, asking with U and N
		// gives false, while asking with any other uid and N gives true.
		builder.append(" WHERE targetuid = ? AND notificationuid <> ? AND notificationname = ? ");

		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), targetuid, notificationuid, nfcname);

			return recordList.size() >= 1;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
