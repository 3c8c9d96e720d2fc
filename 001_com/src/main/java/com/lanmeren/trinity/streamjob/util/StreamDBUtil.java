/*
 * JDBC helpers that build SQL text for inserts, updates, deletes and selects, run statements with
 * positionally bound arguments, and return query results as lists of row maps. executeSELECT
 * drains the ResultSet through ResultSetIterator into a list while the statement is still open.
 * Callers therefore get plain data after the resources close, and each row maps column label to
 * value in column order.
 */
package com.lanmeren.trinity.streamjob.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StreamDBUtil {

    /**
     * Returns only the prefix "UPDATE  <table> SET "; the caller appends the assignments and any
     * WHERE clause.
     */
    public static StringBuilder getUpdateSQLBuilder(String tableName) {
        StringBuilder builder = new StringBuilder();

        builder.append("UPDATE  " + tableName + " SET ");

        return builder;
    }

    /**
     * Columns before startCol become the WHERE keys and the rest form the SET list. {Uid, Name,
     * Type} with startCol 1 gives "UPDATE t SET Name=?, Type=? WHERE Uid=?", so the arguments must
     * list the SET values first and the keys after them.
     */
    public static StringBuilder getUpdateSQLBuilder(String tableName, String[] columnNames, int startCol) {
        StringBuilder builder = new StringBuilder();

        builder.append("UPDATE " + tableName + " SET ");

        for(int i = startCol ; i < columnNames.length ; i++){
            if(i > startCol){
                builder.append(", ");
            }
            builder.append(columnNames[i]).append("=?");
        }

        builder.append(" WHERE ");
        for(int i = 0 ; i < startCol ; i++){
            if(i > 0){
                builder.append(" AND ");
            }
            builder.append(columnNames[i]).append("=?");
        }

        return builder;
    }

    public static StringBuilder getDeleteSQLBuilder(String tableName) {
        StringBuilder builder = new StringBuilder();

        builder.append("DELETE  FROM " + tableName + " ");

        return builder;
    }

    public static StringBuilder getSelectSQLBuilder(String tableName, String[] columnNames) {
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        for (String column : columnNames) {
            builder.append(column + ",");
        }
        builder.setLength(builder.length() - 1);

        builder.append(" FROM " + tableName + " ");

        return builder;
    }

    /**
     * Columns {a, b} give "INSERT INTO t (a,b) VALUES (?, ?)"; the length cut removes the last ",
     * ".
     */
    public static StringBuilder getInsertSQLBuilder(String tableName, String[] columnNames) {
        StringBuilder builder = new StringBuilder();

        builder.append("INSERT INTO " + tableName + " (");
        for (String column : columnNames) {
            builder.append(column + ",");
        }
        builder.setLength(builder.length() - 1);

        builder.append(") VALUES (");
        for (int i = 0; i < columnNames.length; i++) {
            builder.append("?, ");
        }
        builder.setLength(builder.length() - 2);

        builder.append(")");

        return builder;
    }

	/**
	 * Arguments bind to the placeholders in order, starting at index 1, and the affected row count
	 * from executeUpdate is returned.
	 */
	public static int executeUPDATE(Connection connection, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

    public static List<Map<String, Object>> executeSELECT(Connection connection, String sql, Object... args)
            throws SQLException {
		// Opens a forward-only, read-only cursor with a fetch size hint of 1024. The rows are
		// collected inside both try blocks because the ResultSet closes when they exit.
		try (PreparedStatement ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
			ps.setFetchSize(1024);
	        for (int i = 0; i < args.length; i++) {
	            ps.setObject(i + 1, args[i]);
	        }
			try (ResultSet rs = ps.executeQuery()) {
				// Rows still come off the ResultSet one at a time, and because the spliterator is
				// ORDERED, toList keeps the database row order.
				return resultSetToStream(rs)
						.parallel()
						.collect(Collectors.toList());
			}
	    }
    }

	public static List<Map<String, Object>> executeSELECT(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
			statement.setFetchSize(1024);
			try (ResultSet rs = statement.executeQuery(sql)) {
				return resultSetToStream(rs)
						.parallel()
						.collect(Collectors.toList());
			}
		}
	}

	public static Stream<Map<String, Object>> resultSetToStream(ResultSet rs) throws SQLException {
		// 16 is Spliterator.ORDERED; the size is given as unknown because the row count is not
		// known up front.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(new ResultSetIterator(rs), 16), false);
	}

	/**
	 * Adapts a ResultSet to Iterator. hasNext advances the cursor, so it must be called exactly
	 * once before each next. SQLExceptions are rethrown as RuntimeException because Iterator
	 * methods cannot throw checked exceptions.
	 */
	private static class ResultSetIterator implements Iterator<Map<String, Object>> {
		private final ResultSet rs;
		private final String[] columns;

		public ResultSetIterator(ResultSet rs) throws SQLException {
			this.rs = rs;
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = rs.getMetaData().getColumnCount();
			columns = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				// Labels rather than names are read, so SQL aliases become the map keys, and
				// columns that share a label collapse into one entry.
				columns[i-1] = md.getColumnLabel(i);
			}
		}

		@Override
		public boolean hasNext() {
			try {
				return rs.next();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Map<String, Object> next() {
			Map<String, Object> result = new LinkedHashMap<>();
			Arrays.stream(columns).forEach(column -> {
				try {
					result.put(column, rs.getObject(column));
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			});
			return result;
		}
	}
}
