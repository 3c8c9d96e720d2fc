/*
 * Reads and writes alert rows in the streamjob.systemalert table over a JDBC Connection that the
 * caller supplies and keeps open. SQL text comes from StreamDBUtil builders, with clauses appended
 * here, and each value goes in as a bound parameter. The filtering methods share
 * generateConditions. It writes the WHERE, ORDER BY, LIMIT and OFFSET text and, in the same order,
 * fills a list of values that the caller then binds to the placeholders. Most failures are
 * rethrown wrapped in SQLException, including bad casts or timestamp strings in the record maps.
 */
package com.lanmeren.trinity.streamjob.db.impl;

import com.lanmeren.trinity.streamjob.db.IDBStreamSystemAlert;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBStreamSystemAlert implements IDBStreamSystemAlert {

	/**
	 * Single shared instance, created by the first getInstance call and returned by every later
	 * one; the class holds no other state.
	 */
	private static DBStreamSystemAlert dbStreamSystemAlert;

	private DBStreamSystemAlert() {

	}

	public static DBStreamSystemAlert getInstance() {
		if (dbStreamSystemAlert == null) {
			dbStreamSystemAlert = new DBStreamSystemAlert();
		}

		return dbStreamSystemAlert;
	}

	@Override
	public Map<String, Object> get(Connection con, Integer logid) throws SQLException {
		// Returns the first row matching logid, or a new empty map when none matches, so callers
		// test isEmpty rather than null.
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.systemalert", COLUMN_NAMES);
		builder.append(" WHERE logid = ? ");
		try {
			List<Map<String, Object>> recordList = StreamDBUtil.executeSELECT(con, builder.toString(), logid);
			return recordList.size() < 1 ? new HashMap<>() : recordList.get(0);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getAll(Connection con) throws SQLException {
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.systemalert", COLUMN_NAMES);
		try {
			// No WHERE clause: every row of the table comes back in one list.
			return StreamDBUtil.executeSELECT(con, builder.toString());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Integer getCountByConditions(Connection con, String module, String ip, String alerttype, String dismiss,
										String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		// Unlike getByConditions, no filter is required here: with all filters blank,
		// generateConditions drops the WHERE and the count covers the whole table.
		StringBuilder builder = new StringBuilder("SELECT count(*) FROM ");
		builder.append("streamjob.systemalert");
		builder.append(generateConditions(validConditions, module, ip, alerttype, dismiss, start, end, null, null, null));

		try (PreparedStatement ps = con.prepareStatement(builder.toString())) {
			for (int i = 0; i < validConditions.size(); i++) {
				ps.setObject(i + 1, validConditions.get(i));
			}

			// The ResultSet closes along with ps at the end of the try-with-resources; count(*)
			// yields one row, so the 0 below is a fallback.
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}

			return 0;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getByConditions(Connection con, String module, String ip, String alerttype,
													 String dismiss, String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.systemalert", COLUMN_NAMES);
		builder.append(generateConditions(validConditions, module, ip, alerttype, dismiss, start, end, null, null, null));

		// Refuses to run with no filter rather than returning the whole table; getAll is the
		// unfiltered path.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<Map<String, Object>> getByConditionsAndPaging(Connection con, String module, String ip, String alerttype,
                                                              String dismiss, String start, String end,
                                                              List<OrderInfo> orderList, Integer limit, Integer offset)
            throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getSelectSQLBuilder("streamjob.systemalert", COLUMN_NAMES);
		builder.append(generateConditions(validConditions,
				module, ip, alerttype, dismiss, start, end, orderList, limit, offset));

		// Here limit and offset are also added to validConditions, so a call with only paging
		// values passes this check and pages through the unfiltered table.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}

		try {
			return StreamDBUtil.executeSELECT(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public List<String> getExistingModules(Connection con) throws SQLException {
		// No values are bound, so a plain Statement is enough.
		String sql = "SELECT DISTINCT module FROM streamjob.systemalert";
		try (Statement s = con.createStatement()) {
			ResultSet rs = s.executeQuery(sql);
			// Rows are pulled until next() returns false, and a SQLException while reading is
			// passed to the caller. The ResultSet is closed together with the Statement.
			List<String> modules = new ArrayList<>();
			while (rs.next()) {
				modules.add(rs.getString(1));
			}
			return modules;
		}
	}

	@Override
	public int insert(Connection con, Map<String, Object> record) throws SQLException {
		// Column list for the insert: logid is removed and the last four names are dropped,
		// leaving the columns bound below. If COLUMN_NAMES holds eleven names, logid among them,
		// 11 - 1 - 4 = 6 columns remain, matching the six parameters.
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		list.remove("logid");
		list = list.subList(0, list.size() - 4);
		String[] array = list.toArray(new String[list.size()]);
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.systemalert", array);

		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			// Values are read from COLUMN_NAMES indices 1 to 6 in order, so they line up with the
			// trimmed list only while logid sits at index 0.
			ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
			ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
			ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
			ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
			// Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. A null or
			// differently shaped string throws IllegalArgumentException, which the catch wraps in
			// SQLException, as it does a ClassCastException from a non-String value.
			ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					// Close errors are swallowed so they cannot replace the result or an exception
					// already on its way out.
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int batchInsert(Connection con, Set<Map<String, Object>> records) throws SQLException {
		List<String> list = new ArrayList<>(Arrays.asList(COLUMN_NAMES));
		list.remove("logid");
		list = list.subList(0, list.size() - 4);
		String[] array = list.toArray(new String[list.size()]);
		StringBuilder builder = StreamDBUtil.getInsertSQLBuilder("streamjob.systemalert", array);

		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());

			// Records come as a Set, so equal maps appear once; each one is bound the same way as
			// in insert and adds one batch entry.
			for (Map<String, Object> record : records) {
				ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
				ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
				ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
				ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
				ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
				ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));

				ps.addBatch();
			}

			// Returns how many statements the batch ran, one per record, not the sum of rows each
			// one changed.
			return ps.executeBatch().length;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int update(Connection con, Map<String, Object> record) throws SQLException {
		// The binding below writes indices 1 to 10 as the new values and index 0 as parameter 11,
		// so the SQL from getUpdateSQLBuilder with argument 1 has to place that key placeholder
		// last.
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.systemalert", COLUMN_NAMES, 1);

		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
			ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
			ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
			ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
			ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
			ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
			ps.setString(7, (String)record.get(COLUMN_NAMES[7]));
			ps.setString(8, (String)record.get(COLUMN_NAMES[8]));
			ps.setString(9, (String)record.get(COLUMN_NAMES[9]));
			ps.setTimestamp(10, Timestamp.valueOf((String)record.get(COLUMN_NAMES[10])));
			// A missing key unboxes null for setInt and throws NullPointerException, which is
			// wrapped like the other failures.
			ps.setInt(11, (Integer) record.get(COLUMN_NAMES[0]));

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int batchUpdate(Connection con, Set<Map<String, Object>> records) throws SQLException {
		StringBuilder builder = StreamDBUtil.getUpdateSQLBuilder("streamjob.systemalert", COLUMN_NAMES, 1);

		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());

			// Each record is bound exactly as in update, with index 0 last, and queued as one
			// batch entry.
			for (Map<String, Object> record : records) {
				ps.setString(1, (String)record.get(COLUMN_NAMES[1]));
				ps.setString(2, (String)record.get(COLUMN_NAMES[2]));
				ps.setString(3, (String)record.get(COLUMN_NAMES[3]));
				ps.setString(4, (String)record.get(COLUMN_NAMES[4]));
				ps.setString(5, (String)record.get(COLUMN_NAMES[5]));
				ps.setTimestamp(6, Timestamp.valueOf((String)record.get(COLUMN_NAMES[6])));
				ps.setString(7, (String)record.get(COLUMN_NAMES[7]));
				ps.setString(8, (String)record.get(COLUMN_NAMES[8]));
				ps.setString(9, (String)record.get(COLUMN_NAMES[9]));
				ps.setTimestamp(10, Timestamp.valueOf((String)record.get(COLUMN_NAMES[10])));
				ps.setInt(11, (Integer) record.get(COLUMN_NAMES[0]));

				ps.addBatch();
			}

			// As in batchInsert, the count is of batch entries, one per record.
			return ps.executeBatch().length;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int delete(Connection con, Integer logid) throws SQLException {
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.systemalert");
		builder.append(" WHERE logid = ? ");

		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(builder.toString());
			// A null logid fails unboxing inside the try, so it surfaces as SQLException.
			ps.setInt(1, logid);

			return ps.executeUpdate();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public int batchDelete(Connection con, Set<Integer> logids) throws SQLException {
		// An empty set would produce "IN ()", which is not valid SQL, so 0 is returned without
		// touching the database.
		if (logids.isEmpty()) {
			return 0;
		}
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.systemalert");
		builder.append(" WHERE logid IN (");
		// One '?' is written per id, and the last line removes the trailing comma.
		logids.forEach(uid -> builder.append("?,"));
		builder.setLength(builder.length() - 1);
		// With three ids the clause reads " WHERE logid IN (?,?,?);". logids.toArray() then
		// supplies as many values as forEach wrote placeholders.
		builder.append(");");

		try {
			return StreamDBUtil.executeUPDATE(con, builder.toString(), logids.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int deleteByConditions(Connection con, String module, String ip, String alerttype, String dismiss,
								  String start, String end) throws SQLException {
		List<Object> validConditions = new ArrayList<>();
		StringBuilder builder = StreamDBUtil.getDeleteSQLBuilder("streamjob.systemalert");
		builder.append(generateConditions(validConditions,
				module, ip, alerttype, dismiss, start, end, null, null, null));

		// Without this check an all-blank call would lose its WHERE in generateConditions and
		// delete every row in the table.
		if (validConditions.size() < 1) {
			throw new SQLException("There should be at least one conditon.");
		}

		try {
			return StreamDBUtil.executeUPDATE(con, builder.toString(), validConditions.toArray());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Builds the tail of a statement and, in step, appends each bound value to validConditions, so
	 * list order equals placeholder order. Null or empty filters are skipped. module compares
	 * case-insensitively, and start and end are exclusive bounds on alerttime, parsed here with
	 * Timestamp.valueOf. Callers run this before their try blocks, so a badly formatted time
	 * reaches them as IllegalArgumentException. Example: module and ip set, the rest blank, gives
	 * " WHERE LOWER(module) = LOWER(?) AND ip = ?" and the list [module, ip].
	 */
	private StringBuilder generateConditions(List<Object> validConditions, String module, String ip, String alerttype,
											 String dismiss, String start, String end, List<OrderInfo> orderList,
											 Integer limit, Integer offset) {
		StringBuilder builder = new StringBuilder(" WHERE ");
		if (module != null && module.length() > 0) {
			validConditions.add(module);
			builder.append("LOWER(module) = LOWER(?)");
			builder.append(" AND ");
		}

		if (ip != null && ip.length() > 0) {
			validConditions.add(ip);
			builder.append("ip = ?");
			builder.append(" AND ");
		}

		if (alerttype != null && alerttype.length() > 0) {
			validConditions.add(alerttype);
			builder.append("alerttype = ?");
			builder.append(" AND ");
		}

		if (dismiss != null && dismiss.length() > 0) {
			validConditions.add(dismiss);
			builder.append("dismiss = ?");
			builder.append(" AND ");
		}

		if (start != null && start.length() > 0) {
			validConditions.add(Timestamp.valueOf(start));
			builder.append("alerttime > ?");
			builder.append(" AND ");
		}

		if (end != null && end.length() > 0) {
			validConditions.add(Timestamp.valueOf(end));
			builder.append("alerttime < ?");
			builder.append(" AND ");
		}

		// Each condition left a trailing " AND " (5 chars) to cut; with none, the whole " WHERE "
		// (7 chars) is removed, leaving no clause at all.
		if (validConditions.size() > 0) {
			builder.setLength(builder.length() - 5);
		} else {
			builder.setLength(builder.length() - 7);
		}

		if (orderList != null && orderList.size() > 0) {
			// orderStart and emptyOrderLength show afterwards whether any entry was written. If
			// none was, the " ORDER BY " text is removed again; otherwise only the trailing ", "
			// is cut.
			int orderStart = builder.length();
			builder.append(" ORDER BY ");
			int emptyOrderLength = builder.length();
			for (OrderInfo info : orderList) {
				// only known column names may be spliced into the ORDER BY clause
				if (StrUtil.isBlank(info.getOrderBy()) || !isColumnName(info.getOrderBy())) {
					continue;
				}
				// The name is appended as the caller spelled it, since isColumnName matched it
				// ignoring case.
				builder.append(info.getOrderBy());
				builder.append(" ");
				// Any direction other than DESC, in any letter case, including null, becomes ASC.
				if ("DESC".equalsIgnoreCase(info.getOrderDir())) {
					builder.append("DESC");
				} else {
					builder.append("ASC");
				}

				builder.append(", ");
			}

			if (builder.length() == emptyOrderLength) {
				builder.setLength(orderStart);
			} else {
				builder.setLength(builder.length() - 2);
			}
		}

		// LIMIT and OFFSET are bound values too, added after the filters so their placeholders
		// stay last; either may be given without the other.
		if (limit != null) {
			validConditions.add(limit);
			builder.append(" LIMIT ?");
		}

		if (offset != null) {
			validConditions.add(offset);
			builder.append(" OFFSET ?");
		}

		return builder;
	}

	/**
	 * True when name equals some entry of COLUMN_NAMES ignoring case; ORDER BY entries must pass
	 * this before they are written into the SQL.
	 */
	private boolean isColumnName(String name) {
		return Arrays.stream(COLUMN_NAMES).anyMatch(column -> column.equalsIgnoreCase(name));
	}
}
