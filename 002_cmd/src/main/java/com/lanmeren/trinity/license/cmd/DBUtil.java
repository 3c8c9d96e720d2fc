/*
 * Reads and writes the licence rows of npt001 and the history rows of npt001history over a
 * connection the caller opens and keeps. Insert and update build their SQL from the keys of a
 * record map. First, validColumns checks those keys against the table's column names, which
 * getColumns reads from the database metadata and lowercases. The values are then bound as
 * parameters. Insert and update catch SQLException and return false, while the delete, execute and
 * history methods pass it on; no method here commits or closes the connection.
 */
package com.lanmeren.trinity.license.cmd;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The licence records (table npt001, keyed by class1 and class2) and the history of the licence
 * actions (npt001history) in the repository database.
 */
public class DBUtil {

	private static final String TABLE = "npt001";
	private static final String HISTORY_TABLE = "npt001history";

	/**
	 * Fails when the repository lacks the licence tables (10-licences.sql).
	 */
	public static void checkTableSchema(Connection conn) throws SQLException {
		// getColumns gives an empty set for a table the metadata does not report, so an empty set
		// is how a missing table shows.
		for (String table : new String[] { TABLE, HISTORY_TABLE }) {
			if (getColumns(conn, table).isEmpty()) {
				throw new SQLException("Table '" + table + "' not found.");
			}
		}
	}

	/**
	 * Updates the record's columns in the row of its class1 and class2; false when no such row or
	 * when the record names a column that the table lacks.
	 */
	public static boolean update(Connection conn, Map<String, String> record) {
		List<String> columns = new ArrayList<String>();
		try {
			if (!validColumns(conn, record, columns)) {
				return false;
			}
			StringBuilder sql = new StringBuilder("UPDATE " + TABLE + " SET ");
			// Keys are lowercased for the SQL, so {Class1, class2, licensekey} builds "UPDATE
			// npt001 SET class1 = ?, class2 = ?, licensekey = ? WHERE class1 = ? AND class2 = ?".
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(columns.get(i).toLowerCase()).append(" = ?");
			}
			sql.append(" WHERE class1 = ? AND class2 = ?");
			try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
				int i = 1;
				// The parameters are bound in the same list order that built the SET clause, then
				// the two WHERE values.
				for (String column : columns) {
					ps.setString(i++, record.get(column));
				}
				ps.setString(i++, record.get("class1"));
				// A missing class2 is matched as '', the value insert stores when class2 is given
				// as null.
				ps.setString(i, nullToEmpty(record.get("class2")));
				// The count is 0 when no row has this class1 and class2, which the caller sees as
				// false.
				return ps.executeUpdate() > 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean insert(Connection conn, Map<String, String> record) {
		List<String> columns = new ArrayList<String>();
		try {
			if (!validColumns(conn, record, columns)) {
				return false;
			}
			StringBuilder sql = new StringBuilder("INSERT INTO " + TABLE + " (");
			StringBuilder values = new StringBuilder();
			// Only keys present in the record become columns; a record without a class2 key leaves
			// that column to the table's default.
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(columns.get(i).toLowerCase());
				values.append(i > 0 ? ", ?" : "?");
			}
			sql.append(") VALUES (").append(values).append(")");
			try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
				for (int i = 0; i < columns.size(); i++) {
					String column = columns.get(i);
					ps.setString(i + 1, "class2".equals(column) ? nullToEmpty(record.get(column)) : record.get(column));
				}
				return ps.executeUpdate() > 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes the rows of every class2 under this class1.
	 */
	public static void delete(Connection conn, String class1) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE + " WHERE class1 = ?")) {
			ps.setString(1, class1);
			ps.executeUpdate();
		}
	}

	public static void delete(Connection conn, String class1, String class2) throws SQLException {
		// class2 is bound as given here, so matching a row stored with an empty class2 takes "",
		// not null.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + TABLE + " WHERE class1 = ? AND class2 = ?")) {
			ps.setString(1, class1);
			ps.setString(2, class2);
			ps.executeUpdate();
		}
	}

	public static void execute(Connection conn, String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	public static void insertLicenseHistory(Connection conn, String hostip, String action) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + HISTORY_TABLE + " (hostip, action) VALUES (?, ?)")) {
			ps.setString(1, hostip);
			ps.setString(2, action);
			ps.executeUpdate();
		}
	}

	/**
	 * Puts the record's column names in columns; false when a record lacks class1 or names a column
	 * that the table lacks.
	 */
	private static boolean validColumns(Connection conn, Map<String, String> record, List<String> columns) throws SQLException {
		// A null class1 value counts the same as an absent key, for both insert and update.
		if (record.get("class1") == null) {
			return false;
		}
		Set<String> known = getColumns(conn, TABLE);
		for (String column : record.keySet()) {
			// The check ignores case because getColumns lowercases the names. On false, columns
			// may hold a partial list, which the callers discard.
			if (!known.contains(column.toLowerCase())) {
				return false;
			}
			columns.add(column);
		}
		return true;
	}

	private static Set<String> getColumns(Connection conn, String table) throws SQLException {
		Set<String> columns = new HashSet<String>();
		DatabaseMetaData meta = conn.getMetaData();
		try (ResultSet rs = meta.getColumns(null, null, table, null)) {
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		return columns;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
