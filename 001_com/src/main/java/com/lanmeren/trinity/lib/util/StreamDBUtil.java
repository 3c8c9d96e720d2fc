/*
 * Builds SQL text prefixes for UPDATE, DELETE and SELECT, and runs statements on a JDBC Connection
 * the caller supplies, binding varargs to the '?' placeholders in order. SELECT results go through
 * resultSetToStream, which wraps the ResultSet in ResultSetIterator so that each row becomes an
 * ordered map from column label to value. The connection stays open. Statements and result sets
 * are closed by try-with-resources, so each query's rows are collected into a list before its
 * result set closes.
 */
package com.lanmeren.trinity.lib.util;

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
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Component;

@Component
public class StreamDBUtil {

	public StringBuilder getUpdateSQLBuilder(String tableName){
		StringBuilder builder = new StringBuilder();
		// The caller appends the "col = ?" assignments and any WHERE clause after the returned
		// "SET ".
		builder.append("UPDATE  "+ tableName +" SET ");
		return builder;
	}
	
	public StringBuilder getDeleteSQLBuilder(String tableName){
		StringBuilder builder = new StringBuilder();
		builder.append("DELETE  FROM "+ tableName +" ");
		return builder;
	}
	
	public StringBuilder getSelectSQLBuilder(String tableName, String[] columnNames){
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		for(String column: columnNames){
			builder.append(column+",");
		}
		// Drops the trailing comma, so {"a","b"} with table t gives "SELECT a,b FROM t ".
		builder.setLength(builder.length()- 1);
		builder.append(" FROM "+ tableName +" ");
		return builder;
	}
	
	public int executeUPDATE(Connection connection, String sql, Object... args) throws SQLException{
		try(PreparedStatement ps  = connection.prepareStatement(FortifyUtil.getOriginArg(sql))) {
			
			// JDBC parameter indexes are 1-based, so args[0] binds to the first '?'.
			for(int i=0; i<args.length; i++){
				 ps.setObject(i+1, args[i]);
			}
			return ps.executeUpdate();
		}
	}
	
	public List<Map<String, Object>> executeSELECT(Connection connection, String sql, Object... args) throws SQLException {
			try(PreparedStatement ps  = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
			// Asks the driver for 1024 rows per round trip on a forward-only, read-only cursor.
			ps.setFetchSize(1024);
			for(int i=0; i<args.length; i++){
				 ps.setObject(i+1, args[i]);
			}
			try(ResultSet rs = ps.executeQuery()) {
				// The stream reads rs lazily, so it must be collected inside this block, while rs
				// is still open. The ORDERED spliterator lets toList keep row order even in
				// parallel.
				return resultSetToStream(rs).parallel().collect(Collectors.toList());
			}
		}		
	}
	
	public List<Map<String, Object>> executeSELECT(Connection connection, String sql) throws SQLException {
		try(Statement statement = connection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);) {
		statement.setFetchSize(1024);
		try(ResultSet rs = statement.executeQuery(sql)) {
			return resultSetToStream(rs).parallel().collect(Collectors.toList());
			}
		}		
	}
	
	public boolean execute(Connection connection, String sql, Object... args) throws SQLException {
		try(PreparedStatement ps  = connection.prepareStatement(FortifyUtil.getOriginArg(sql))) {
			
			for(int i=0; i<args.length; i++){
				 ps.setObject(i+1, args[i]);
			}
			// Returns true when the first result is a ResultSet, and false for an update count or
			// no result.
			return ps.execute();
		}	
	}
	
	
	public Stream<Map<String, Object>> resultSetToStream(ResultSet rs) throws SQLException {
		return StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(new ResultSetIterator(rs), Spliterator.ORDERED),
				false);
	}

	private static class ResultSetIterator implements Iterator<Map<String, Object>> {
		private final ResultSet rs;
		private final String[] columns;

		/**
		 * Reads the column labels once, which are aliases where given, so that every row map uses
		 * the same keys.
		 */
		public ResultSetIterator(ResultSet rs) throws SQLException {
			this.rs = rs;
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = rs.getMetaData().getColumnCount();
			this.columns = new String[columnCount];
			for (int i = 1; i <= columnCount; i++) {
				columns[i - 1] = md.getColumnLabel(i);
			}
		}

		@Override
		public boolean hasNext() {
			// Advances the cursor, so each next() must follow exactly one hasNext(). A second
			// hasNext() call skips a row.
			try {
				return rs.next();
			} catch (SQLException e) {
				// Iterator methods cannot throw checked exceptions, so the SQLException is
				// wrapped.
				throw new RuntimeException(e);
			}
		}

		@Override
		public Map<String, Object> next() {
			// A LinkedHashMap keeps the columns in the order of the select list.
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
