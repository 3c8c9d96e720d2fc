/*
 * Builds SQL text for SELECT, INSERT and UPDATE from a table name and a column array, and runs
 * statements on a caller's JDBC connection, copying rows into caller-supplied maps and vectors
 * keyed by column name. The builders emit one ? placeholder per column, and the executors bind
 * arguments by position starting at 1, so column order decides binding order. Each executor
 * prepares a statement, binds values, runs it, and then closes the statement and any result set in
 * a finally block. SQL exceptions are rethrown unchanged, while the multi-row query variants log
 * other exceptions through ErrorReport and return. No state is kept between calls; the connection
 * and its transactions belong to the caller.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class DBUtility {
	
	public DBUtility() {}
	
	/**
	 * Joins the columns with commas after SELECT and appends FROM and the table, with no WHERE
	 * clause; for example table T and {A, B} give "SELECT A, B FROM T".
	 */
	public static String getSELECTStatement(String table, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		
		sqltext.append("SELECT ");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(columns[i]);
		}
		sqltext.append(" FROM ").append(table);
		
		return sqltext.toString();
	}
	
	/**
	 * Lists the columns and then one ? per column, so table T and {A, B} give "INSERT INTO T (A,
	 * B) VALUES (?, ?)"; executeUpdate binds record values in that same column order.
	 */
	public static String getINSERTStatement(String table, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		
		sqltext.append("INSERT INTO ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(columns[i]);
		}
		sqltext.append(") VALUES (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append("?");
		}
		sqltext.append(")");
		
		return sqltext.toString();
	}
	
	/**
	 * Produces only the INSERT INTO head and the column list, with no VALUES clause, for example
	 * "INSERT INTO T (A, B)".
	 */
	public static String getINSERTStatementWithoutValues(String table, String[] columns) {
		StringBuffer sqltext = new StringBuffer();
		
		sqltext.append("INSERT INTO ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sqltext.append(", ");
			}
			sqltext.append(columns[i]);
		}
		sqltext.append(")");
		
		return sqltext.toString();
	}
	
	/**
	 * Splits columns at startCol: entries from startCol on go into SET, and entries before it
	 * become AND-joined WHERE keys. With {A, B, C} and startCol 1 the result is "UPDATE T SET B=?,
	 * C=? WHERE A=?", so the SET values bind before the keys and any binding array must be
	 * reordered to match.
	 */
	public static String getUPDATEStatement(String table, String[] columns, int startCol) {
		StringBuffer sqltext = new StringBuffer();
		
		sqltext.append("UPDATE ").append(table).append(" SET ");
		for (int i = startCol; i < columns.length; i++) {
			if (i > startCol) {
				sqltext.append(", ");
			}
			sqltext.append(columns[i]).append("=?");
		}
		sqltext.append(" WHERE ");
		for (int i = 0; i < startCol; i++) {
			if (i > 0) {
				sqltext.append(" AND ");
			}
			sqltext.append(columns[i]).append("=?");
		}
		
		return sqltext.toString();
	}
	
	/**
	 * Returns the first column of the first row as a string, or null when the query yields no
	 * rows; any further rows are ignored.
	 */
	public static String executeSystemFunction(Connection con, String sqltext) throws SQLException {
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			String result = null;
			s = con.prepareStatement(sqltext);
			r = s.executeQuery();
			if (r.next()) {
				result = r.getString(1);	
			}
			return result;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			close(s, r);
		}
	}
	
	/**
	 * Works like the form above but binds arg first; a null or empty arg runs the statement with
	 * nothing bound.
	 */
	public static String executeSystemFunction(Connection con, String sqltext, Object... arg) throws SQLException {
		PreparedStatement s = null;
		ResultSet r = null;
		try {
			String result = null;
			s = con.prepareStatement(sqltext);
			// JDBC parameter indexes start at 1, hence i + 1; Integer and String values use their
			// typed setters, and anything else, including null, goes to setObject.
			if(arg != null && arg.length != 0) {
				for(int i = 0; i < arg.length; ++i) {
					Object o = arg[i];
					if(o instanceof Integer) {
						s.setInt(i + 1, (Integer)o);
					} else if(o instanceof String) {
						s.setString(i + 1, (String)o);
					} else {
						s.setObject(i + 1, o);
					}
				}
			}
			r = s.executeQuery();
			if (r.next()) {
				result = r.getString(1);	
			}
			return result;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			close(s, r);
		}
	}
	
	/**
	 * Copies only the first row into record under each column name; when the query returns no
	 * rows, record is left as it was, and existing keys are never removed.
	 */
	public static void executeSELECT(Connection con, String sqltext, String[] columns, Map<String, Object> record) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			r = s.executeQuery();
			if (r.next()) {
				for (int i = 0; i < columns.length; i++) {
					// Columns are read by label, so each name must match a column label of the
					// query, or getObject throws SQLException.
					Object col = r.getObject(columns[i]);
					record.put(columns[i], col);
				}
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			close(s, r);
		}
	}
	
	/**
	 * Appends the value of the column named by uid from every row to recordJobUID, cast to String;
	 * a non-string value fails the cast with a ClassCastException, which is not caught here.
	 */
	public static void executeSelectByDeletedJob(Connection con, String sqltext, ArrayList<String> recordJobUID, String uid) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			r = s.executeQuery();
			String col;
			while (r.next()) {
				col = (String) r.getObject(uid);
				recordJobUID.add(col);
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			close(s, r);
		}
	}

	/**
	 * Adds one new map per row to records in result order; records is appended to, not cleared.
	 */
	public static void executeSELECT(Connection con, String sqltext, String[] columns, 
			             Vector<Map<String, Object>> records) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					data.put(columns[i], col);
				}
				records.add(data);
			}
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception unknownException) {
			ErrorReport.report(unknownException, Level.FINE,
					"fail execute select query, unknown error.");
			return;
		}
		finally {
			close(s, r);
		}
	}
	
	/**
	 * Binds arg the same way as executeSystemFunction, then collects every row like the unbound
	 * form.
	 */
	public static void executeSELECT(Connection con, String sqltext, String[] columns, 
            Vector<Map<String, Object>> records,
            Object... arg) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			if(arg != null && arg.length != 0) {
				for(int i = 0; i < arg.length; ++i) {
					Object o = arg[i];
					if(o instanceof Integer) {
						s.setInt(i + 1, (Integer)o);
					} else if(o instanceof String) {
						s.setString(i + 1, (String)o);
					} else {
						s.setObject(i + 1, o);
					}
				}
			}
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					data.put(columns[i], col);
				}
				records.add(data);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception unknownException) {
			ErrorReport.report(unknownException, Level.FINE,
					"fail execute select query, unknown error.");
			return;
		} finally {
			close(s, r);
		}
	}

	/**
	 * Binds each list element with setString at positions 1, 2 and so on, in list order, so the
	 * placeholders in sqltext must line up with the list.
	 */
	public static void executeSELECT(Connection con, String sqltext, String[] columns,
	            Vector<Map<String, Object>> records,
	            List<String> arg) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			if(arg != null && arg.size() != 0) {
				int i = 1;
				for(String value : arg) {
					s.setString(i++, value);
				}
			}
			r = s.executeQuery();
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					data.put(columns[i], col);
				}
				records.add(data);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception unknownException) {
			ErrorReport.report(unknownException, Level.FINE,
					"fail execute select query, unknown error.");
			return;
		} finally {
			close(s, r);
		}
	}

	/**
	 * Stops after limits rows: with limits 3 and ten result rows, n reaches 3 on the third row and
	 * the loop breaks.
	 */
	public static void executeSELECT(Connection con, String sqltext, int limits, 
			String[] columns, Vector<Map<String, Object>> records) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			r = s.executeQuery();
			// the first row is always read, even when limits is not positive
			int n = 0;
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					data.put(columns[i], col);
				}
				records.add(data);
				if (++n >= limits) {
					break;
				}
			}
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception unknownException) {
			ErrorReport.report(unknownException, Level.FINE,
					"fail execute select query, unknown error.");
			return;
		}
		finally {
			close(s, r);
		}
	}
	
	public static void executeSELECT(Connection con, String sqltext, int limits, 
            String[] columns, Vector<Map<String, Object>> records,
            Object... arg) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			if(arg != null && arg.length != 0) {
				for(int i = 0; i < arg.length; ++i) {
					Object o = arg[i];
					if(o instanceof Integer) {
						s.setInt(i + 1, (Integer)o);
					} else if(o instanceof String) {
						s.setString(i + 1, (String)o);
					} else {
						s.setObject(i + 1, o);
					}
				}
			}
			r = s.executeQuery();
			// the first row is always read, even when limits is not positive
			int n = 0;
			while (r.next()) {
				Map<String, Object> data = new HashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					data.put(columns[i], col);
				}
				records.add(data);
				if (++n >= limits) {
					break;
				}
			}
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Exception unknownException) {
			ErrorReport.report(unknownException, Level.FINE,
					"fail execute select query with given arguments, unknown error.");
			return;
		}
		finally {
			close(s, r);
		}
	}
	
	/**
	 * Runs an update or DDL statement and returns the count from executeUpdate; no result set is
	 * opened, so only the statement is closed.
	 */
	public static int executeSQL(Connection con, String sqltext) throws SQLException {
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				// A close failure is caught and reported, so it cannot replace the returned count
				// or an exception that is already propagating.
				try {
					s.close();
				}
				catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	public static int executeSQL(Connection con, String sqltext, 
			Object... arg) throws SQLException {
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			if(arg != null && arg.length != 0) {
				for(int i = 0; i < arg.length; ++i) {
					Object o = arg[i];
					if(o instanceof Integer) {
						s.setInt(i + 1, (Integer)o);
					} else if(o instanceof String) {
						s.setString(i + 1, (String)o);
					} else {
						s.setObject(i + 1, o);
					}
				}
			}
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			if (s != null) {
				try {
					s.close();
				}
				catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	/**
	 * Binds record.get(columns[i]) at position i + 1, so columns must follow the placeholder order
	 * of sqltext; a key missing from record binds null through setObject.
	 */
	public static int executeUpdate(Connection con, String sqltext, String[] columns, 
			                        Map<String, Object> record) throws SQLException {
		PreparedStatement s = null;
		try {
			s = con.prepareStatement(sqltext);
			for (int i = 0; i < columns.length; i++) {
				s.setObject(i+1, record.get(columns[i]));
			}
			int ret = s.executeUpdate();
			return ret;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				try {
					s.close();
				}
				catch (SQLException e) {
					ErrorReport.report(e, "close resource failed.");
				}
			}
		}
	}
	
	/**
	 * Binds arg, then copies only the first row into record, leaving record unchanged when nothing
	 * matches.
	 */
	public static void executeSELECT(Connection con, String sqltext, String[] columns, 
            Map<String, Object> record,
            Object... arg) throws SQLException {
		PreparedStatement s = null;
		ResultSet r= null;
		try {
			s = con.prepareStatement(sqltext);
			if(arg != null && arg.length != 0) {
				for(int i = 0; i < arg.length; ++i) {
					Object o = arg[i];
					if(o instanceof Integer) {
						s.setInt(i + 1, (Integer)o);
					} else if(o instanceof String) {
						s.setString(i + 1, (String)o);
					} else {
						s.setObject(i + 1, o);
					}
				}
			}
			r = s.executeQuery();
			if (r.next()) {
				for (int i = 0; i < columns.length; i++) {
					Object col = r.getObject(columns[i]);
					record.put(columns[i], col);
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			close(s, r);
		}
	}

	/**
	 * Closes the result set before its statement and skips null arguments; each close has its own
	 * catch, so a failure on the first still lets the second run.
	 */
	public static void close(PreparedStatement s, ResultSet r) {
		if (r != null) {
			try {
				r.close();
			}
			catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
		if (s != null) {
			try {
				s.close();
			}
			catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}
	
	/**
	 * Uses the same order and handling for a plain Statement; calls with a PreparedStatement
	 * resolve to the overload above because it is the more specific type.
	 */
	public static void close(Statement s, ResultSet r) {
		if (r != null) {
			try {
				r.close();
			}
			catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
		if (s != null) {
			try {
				s.close();
			}
			catch (SQLException e) {
				ErrorReport.report(e, "close resource failed.");
			}
		}
	}

}
