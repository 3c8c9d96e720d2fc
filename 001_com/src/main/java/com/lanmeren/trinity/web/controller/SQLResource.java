/*
 * Exposes generic table access over HTTP: plain and filtered reads, inserts, updates, deletes, and
 * raw SQL query and update commands. Each handler builds a SQL string, logs it, passes it through
 * FortifyUtil.getOriginArg, and runs it on a connection from ConnectionUtil held in
 * try-with-resources. Read handlers turn each row into a LinkedHashMap keyed by column name, while
 * write handlers return a map holding "rowsAffected". Handlers that take JSON maps first run
 * checkMapValueAsTimestamp, which uses the injected ObjectMapper through tryParseTimestamp. They
 * then bind the map values positionally, in the same key order used to write the "=?"
 * placeholders.
 */
package com.lanmeren.trinity.web.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.FortifyUtil;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Class SQLResource.
 */

public class SQLResource {

	/**
	 * Generated statements are logged at debug level, while the raw sqlQuery and sqlUpdate
	 * commands are logged at info.
	 */
	private Logger log = LoggerFactory.getLogger(SQLResource.class);
	
	/**
	 * Used only by tryParseTimestamp, which round-trips a string through JSON to get a Timestamp.
	 */
	@Autowired
	private ObjectMapper objectMapper;
	
	/**
	 * Execute select queries.
	 * @param table table name
	 * @param orderBy colunm name
	 * @param order type of order (ASC/DESC)
	 * @param limit limit select results
	 * @param offset number that will be skipped
	 * @return
	 * @throws SQLException
	 */
	@Parameters({
		@Parameter(name="table",description = "Table name (include schema).",required = true),
		@Parameter(name="orderBy",description = "Supecify the order reference column."),
		@Parameter(name="order",description = "DESC or ASC",example = "DESC"),
		@Parameter(name="limit",description = "Restrict the output rows number."),
		@Parameter(name="offset",description = "Number of rows that will be skipped."),
	})
	@GetMapping(path = "read/{table}")
	public ResponseEntity<?> read(@PathVariable String table
					,@RequestParam(required = false) String orderBy
					,@RequestParam(required = false) String order
					,@RequestParam(required = false) Integer limit
					,@RequestParam(required = false) Integer offset) 
								throws SQLException{
		// Holds one map per row; an empty list is returned when the query yields no rows.
		List<Map<String, Object>> results = new ArrayList<>();

		// The table path variable is concatenated into the statement text as given. For example,
		// read/ws.session?orderBy=id&limit=10&offset=20 builds "SELECT * FROM ws.session ORDER BY
		// id DESC LIMIT 10 OFFSET 20".
		StringBuilder sql = new StringBuilder("SELECT * FROM " + table);
		
		// orderBy is trimmed in place, so a blank or whitespace-only value skips ordering, and
		// order is then ignored.
		if(orderBy != null && (orderBy = orderBy.trim()).length() > 0) {
			sql.append(" ORDER BY " + orderBy);
			// Any order other than a case-insensitive "asc", including null, falls through to
			// DESC.
			if(order != null && order.equalsIgnoreCase("asc"))
				sql.append(" ASC");
			else
				sql.append(" DESC");
		}
		
		// Zero or negative limit and offset values are left out entirely rather than rejected.
		if(limit != null && limit > 0) {
			sql.append(" LIMIT " + limit);
		}

		if(offset != null && offset > 0) {
			sql.append(" OFFSET " + offset);
		}

		log.debug("Execute select query : " + sql.toString());
		
		try (Connection connection = ConnectionUtil.getConnection()) 
		{
			// Auto-commit is switched off only if it was on, and no commit or rollback is issued
			// before the connection closes.
			if(connection.getAutoCommit())
				connection.setAutoCommit(false);

			try (Statement s = connection.createStatement()) 
			{
				// A hint to the driver to fetch up to 1024 rows per round trip instead of its
				// default.
				s.setFetchSize(1024);
				// The ResultSet is not in its own try block; JDBC closes it when the enclosing
				// Statement closes.
				ResultSet rs = s.executeQuery(FortifyUtil.getOriginArg(sql.toString()));
				
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				
		        // Column names come from the metadata with JDBC's 1-based indices, hence i + 1.
		        String[] columns = new String[columnCount];
		        for (int i = 0; i < columnCount; i++) {
		        	columns[i] = rsmd.getColumnName(i + 1);
				}

				while (rs.next()) {
			        Map<String, Object> result = new LinkedHashMap<String, Object>();
					for (int i = 0; i < columnCount; i++) {
						columns[i] = rsmd.getColumnName(i + 1);
						// Rows are keyed by column name, so if two columns share a name, as in a
						// join, the later column's value replaces the earlier one in the map.
						result.put(columns[i], rs.getObject(i + 1));
					}
					results.add(result);
				}
			}
		}
		
		// Spring serialises the list to JSON or XML according to the produces types of the request
		// mapping.
		return ResponseEntity.ok(results);
	}

	/**
	 * Select results with specific condition
	 * @param table table name
	 * @param content select conditions
	 * @return
	 * @throws SQLException
	 * @throws ServletRequestBindingException
	 */
	@Parameters({
		// These descriptions are HTML for the generated OpenAPI docs; &#10; and &#9; render the
		// example JSON's line breaks and tabs.
		@Parameter(name="table",description = "Table name (include schema).",required = true),
		@Parameter(name="content",description = "Content of the sql clauses, which can contain where (required), orderBy, order, limit and offect."
		+"<hr>Json example : <br><pre>{&#10;"
		+ "&#9;\"where\": {&#10;"
		+ "&#9;&#9;\"[colunm1]\": \"[equalValue1]\",&#10;"
		+ "&#9;&#9;\"[colunm2]\": \"[equalValue2]\",&#10;"
		+ "&#9;&#9;...&#10;"
		+ "&#9;},&#10;"
		+ "&#9;\"orderBy\": \"[colunm]\",&#10;"
		+ "&#9;\"order\": \"[DESC or ASC]\",&#10;"
		+ "&#9;\"limit\": 10,&#10;"
		+ "&#9;\"offset\": 0&#10;"
		+ "}</pre>" 
		,required = true),
	})
	@PostMapping(path = "read/{table}",consumes = { "application/json","application/xml" })
	public ResponseEntity<?> readWithWhereClause(@PathVariable String table 
			,@RequestBody Map<String, Object> content) 
							throws SQLException, ServletRequestBindingException{
		List<Map<String, Object>> results = new ArrayList<>();
		
		// " WHERE " is written before the condition map is checked; a missing or empty where
		// aborts with MissingServletRequestParameterException before any query runs.
		StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE ");
		try 
		{
			// The cast is unchecked. A non-object where value fails with ClassCastException, which
			// the catch below reports as a missing "where" parameter.
			Map<String, Object> where = (Map<String, Object>) content.get("where");
			if(where == null || where.size() == 0)
				throw new MissingServletRequestParameterException("where", "Map<String, Object>");
			where = checkMapValueAsTimestamp(where);
			
			// The key array fixes one iteration order, used both to write the placeholders here
			// and to bind their values in the loop below.
			String[] keys = where.keySet().toArray(new String[0]);
			for (String key : keys) {
				sql.append(key + "=? AND ");
			}
			// For keys a and b the text ends "WHERE a=? AND b=? AND "; cutting 4 characters
			// removes "AND " and leaves "a=? AND b=? ".
			sql.setLength(sql.length()-4);// drop the trailing "AND "
			
			// A non-string orderBy also throws ClassCastException and is likewise reported as a
			// missing where parameter.
			String orderBy = (String)content.getOrDefault("orderBy", "");
			if(orderBy.length() != 0) {
				sql.append(" ORDER BY " + orderBy);
				String order = (String)content.getOrDefault("order", "");
				if(order.length() != 0 && order.equalsIgnoreCase("asc"))
					sql.append(" ASC");
				else//default order type
					sql.append(" DESC");
			}

			// limit may arrive as a JSON number or string, since String.valueOf turns 10 into
			// "10". A key present with a null value becomes "null", fails parseInt and yields the
			// binding error below. Unlike the GET read, zero or negative values are still
			// appended.
			String limit = String.valueOf(content.getOrDefault("limit", ""));
			if(limit.length() != 0)
				sql.append(" limit " + Integer.parseInt(limit) );

			String offset = String.valueOf(content.getOrDefault("offset", ""));
			if(offset.length() != 0)
				sql.append(" offset " + Integer.parseInt(offset) );
			
			log.debug("Execute select query : " + sql.toString());
			
			// Unlike read, this path leaves the connection's auto-commit setting untouched.
			try (Connection connection = ConnectionUtil.getConnection();
					PreparedStatement ps = connection.prepareStatement(FortifyUtil.getOriginArg(sql.toString()))) 
			{
				// Parameter i+1 matches the i-th "=?" written from the same keys array.
				for (int i = 0;i < keys.length;i++) {
					ps.setObject(i+1, where.get(keys[i]));
				}
				
				try (ResultSet rs = ps.executeQuery()) 
				{
					ResultSetMetaData rsmd = rs.getMetaData();
					int columnCount = rsmd.getColumnCount();
					
			        String[] columns = new String[columnCount];
			        for (int i = 0; i < columnCount; i++) {
			        	columns[i] = rsmd.getColumnName(i + 1);
					}
					
					while (rs.next()) {
				        Map<String, Object> result = new LinkedHashMap<String, Object>();
						for (int i = 0; i < columnCount; i++) {
							columns[i] = rsmd.getColumnName(i + 1);
							result.put(columns[i], rs.getObject(i + 1));
						}
						results.add(result);
					}
				}
			}
		}
		catch (ClassCastException e)
		{
			// Catches ClassCastException from the where, orderBy or order casts alike, so all
			// three surface as a missing "where".
			throw new MissingServletRequestParameterException("where", "Map<String, Object>");
		}
		catch (NumberFormatException  e)
		{
			// IllegalArgumentException from a failed {date} value is not a NumberFormatException,
			// so it is not caught here and propagates unchanged.
			throw new ServletRequestBindingException("Parse parameter 'limit' or 'offset' to integer failed.");
		}
		return ResponseEntity.ok(results);
	}
	
	/**
	 * Execute insert query
	 * @param table table name
	 * @param content the new insert row
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Add,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "${p2}")
	@Parameters({
		@Parameter(name="table",description = "Table name (include schema).",required = true),
		@Parameter(name="content",description = "Content of the new insert row."
		+"<hr>Json example :<br><pre>{&#10;"
		+ "&#9;\"[colunm1]\": \"[value1]\",&#10;"
		+ "&#9;\"[colunm2]\": \"[value2]\",&#10;"
		+ "&#9;\"[colunm3]\": \"[value3]\",&#10;"
		+ "&#9;...&#10;"
		+ "}</pre>"
		,required = true),
	})
	@PostMapping(path = "create/{table}",consumes = { "application/json","application/xml" })
	public ResponseEntity<?> create(@PathVariable String table 
			,@RequestBody Map<String, Object> content) 
			throws SQLException{
		// Converts "{date}" values in the request map itself before any key is read.
		content = checkMapValueAsTimestamp(content);
		Map<String, Object> result = new HashMap<>();
		// Values are bound by position in this key order, the same array handed to
		// DBUtility.getINSERTStatement.
		String[] keys = content.keySet().toArray(new String[0]);
		
		String sql = DBUtility.getINSERTStatement(table, keys);
		
		log.debug("Execute insert query : " + sql);
		
		try (Connection connection = ConnectionUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement(FortifyUtil.getOriginArg(sql))) 
		{
			for (int i = 0;i < keys.length;i++) {
				ps.setObject(i+1, content.get(keys[i]));
			}
			// executeUpdate returns the count of inserted rows, reported under "rowsAffected".
			result.put("rowsAffected", ps.executeUpdate());
		}
		
		return ResponseEntity.ok(result);
	}

	/**
	 * Execute update query
	 * @param table table name
	 * @param content update columns and where conditions
	 * @return
	 * @throws SQLException
	 * @throws MissingServletRequestParameterException
	 */
	@Auditing(action = Action.Edit,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "${p2}")
	@Parameters({
		@Parameter(name="table",description = "Table name (include schema).",required = true),
		@Parameter(name="content",description = "Content of the sql update values and where clauses."
		+"<hr>Json example :<br><pre>{&#10;"
		+ "&#9;\"update\": {&#10;"
		+ "&#9;&#9;\"[colunm1]\": \"[setValue1]\",&#10;"
		+ "&#9;&#9;\"[colunm2]\": \"[setValue2]\",&#10;"
		+ "&#9;&#9;\"[colunm3]\": \"[setValue3]\",&#10;"
		+ "&#9;&#9;...&#10;"
		+ "&#9;},&#10;"
		+ "&#9;\"where\": {&#10;"
		+ "&#9;&#9;\"[colunm1]\": \"[equalValue1]\",&#10;"
		+ "&#9;&#9;\"[colunm2]\": \"[equalValue2]\",&#10;"
		+ "&#9;&#9;\"[colunm3]\": \"[equalValue3]\",&#10;"
		+ "&#9;&#9;...&#10;"
		+ "&#9;}&#10;"
		+ "}</pre>"
		,required = true),
	})
	@PutMapping(path = "update/{table}",consumes = { "application/json","application/xml" })
	public ResponseEntity<?> update(@PathVariable String table 
			,@RequestBody Map<String, Object> content) 
			throws SQLException, MissingServletRequestParameterException{
		Map<String, Object> update,where;
		try 
		{
			// Both casts are unchecked; a wrong type fails with ClassCastException inside this
			// try.
			update = (Map<String, Object>) content.get("update");
			where = (Map<String, Object>) content.get("where");

			if(update == null || update.size() == 0)
				throw new MissingServletRequestParameterException("update", "Map<String, Object>");
			if(where == null || where.size() == 0)
				throw new MissingServletRequestParameterException("where", "Map<String, Object>");

			update = checkMapValueAsTimestamp(update);
			where = checkMapValueAsTimestamp(where);
		}
		catch (Exception e)
		{
			// Every failure in the block, including the two specific missing-parameter exceptions
			// and a failed {date} parse, is rethrown as one generic "update, where" error.
			throw new MissingServletRequestParameterException("update, where", "Map<String, Object>");
		}
		
		Map<String, Object> result = new HashMap<>();
		String[] updateKeys = update.keySet().toArray(new String[0]);
		// The where conditions are appended straight after whatever text
		// DBUtility.getUPDATEStatement returns for the update keys.
		StringBuilder sql = new StringBuilder(DBUtility.getUPDATEStatement(table, updateKeys, 0));
		String[] whereKeys = where.keySet().toArray(new String[0]);

		for (String whereKey : whereKeys) {
			sql.append(whereKey + "=? AND ");
		}
		// The same trim as the read path: it removes the final "AND " after the last condition.
		sql.setLength(sql.length()-4);// drop the trailing "AND "

		log.debug("Execute update query : " + sql.toString());
		
		try (Connection connection = ConnectionUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement(FortifyUtil.getOriginArg(sql.toString()))) 
		{
			// SET values take parameters 1..n and where values follow from n+1. For example, with
			// 2 update keys and 3 where keys, the where values go to 3, 4 and 5.
			for (int i = 0;i < updateKeys.length;i++) {
				ps.setObject(i+1, update.get(updateKeys[i]));
			}
			for (int i = 0;i < whereKeys.length;i++) {
				ps.setObject(i+1+updateKeys.length, where.get(whereKeys[i]));
			}
			result.put("rowsAffected", ps.executeUpdate());
		}
		
		return ResponseEntity.ok(result);
	}
	
	/**
	 * Execute delete query
	 * @param table table name
	 * @param content where conditions
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.Delete,level = Level.HIGH,parameterUid = "${p1}",parameterDescription = "${p2}")
	@Parameters({
		@Parameter(name="table",description = "Table name (include schema).",required = true),
		@Parameter(name="content",description = "Content of the where clauses."
		+"<hr>Json example :<br><pre>{&#10;"
		+ "&#9;\"[colunm1]\": \"[equalValue1]\",&#10;"
		+ "&#9;\"[colunm2]\": \"[equalValue2]\",&#10;"
		+ "&#9;\"[colunm3]\": \"[equalValue3]\",&#10;"
		+ "&#9;...&#10;"
		+ "}</pre>"
		,required = true),
	})
	@DeleteMapping(path = "delete/{table}",consumes = { "application/json","application/xml" })
	public ResponseEntity<?> delete(@PathVariable String table, @RequestBody Map<String, Object> content)
			throws SQLException {
		// The whole body is the condition map. No emptiness check is made here, unlike
		// readWithWhereClause and update.
		content = checkMapValueAsTimestamp(content);
		Map<String, Object> result = new HashMap<>();
		String[] keys = content.keySet().toArray(new String[0]);
		StringBuilder sql = new StringBuilder("DELETE FROM " + table + " WHERE ");
		for (String key : keys) {
			sql.append(key + "=? AND ");
		}
		sql.setLength(sql.length()-4);// drop the trailing "AND "

		log.debug("Execute delete query : " + sql.toString());
		
		try (Connection connection = ConnectionUtil.getConnection();
				PreparedStatement ps = connection.prepareStatement(FortifyUtil.getOriginArg(sql.toString()))) 
		{
			for (int i = 0;i < keys.length;i++) {
				ps.setObject(i+1, content.get(keys[i]));
			}
			// Reports the number of rows the delete removed.
			result.put("rowsAffected", ps.executeUpdate());
		}
		
		return ResponseEntity.ok(result);
	}
	
	/**
	 * Execute sql query command
	 * @param sql full query sql
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.None,level = Level.HIGH,parameterDescription = "${p1}")
	@Parameters({
			@Parameter(name="sql",description = "An full sql select command.",required = true,example = "SELECT * FROM ws.session"),
	})
	@GetMapping(path = "sql-query")
	public ResponseEntity<?> sqlQuery(@RequestParam String sql) 
			throws SQLException {
		// The sql parameter is executed exactly as sent, after logging, and the rows are mapped
		// the same way as in read.
		List<Map<String, Object>> results = new ArrayList<>();
		
		log.info("Execute sql query : " + sql);
		
		try (Connection connection = ConnectionUtil.getConnection()) 
		{
			// The same auto-commit handling as in read, so fetch size and transaction behaviour
			// match that endpoint.
			if(connection.getAutoCommit())
				connection.setAutoCommit(false);

			try (Statement s = connection.createStatement()) 
			{
				s.setFetchSize(1024);
				ResultSet rs = s.executeQuery(FortifyUtil.getOriginArg(sql));
				
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				
		        String[] columns = new String[columnCount];
		        for (int i = 0; i < columnCount; i++) {
		        	columns[i] = rsmd.getColumnName(i + 1);
				}

				while (rs.next()) {
			        Map<String, Object> result = new LinkedHashMap<String, Object>();
					for (int i = 0; i < columnCount; i++) {
						columns[i] = rsmd.getColumnName(i + 1);
						result.put(columns[i], rs.getObject(i + 1));
					}
					results.add(result);
				}
			}
		}
		
		return ResponseEntity.ok(results);
	}

	/**
	 * Execute sql update(exclude select) command
	 * @param sql full update,insert or delete sql
	 * @return
	 * @throws SQLException
	 */
	@Auditing(action = Action.None,level = Level.HIGH,parameterDescription = "${p1}")
	@Parameters({
			@Parameter(name="sql",description = "An full sql insert, update or delete command.",required = true),
	})
	@PostMapping(path = "sql-update",consumes = "application/x-www-form-urlencoded")
	public ResponseEntity<?> sqlUpdate(@RequestParam String sql) 
			throws SQLException {
		// Auto-commit is left as the connection provides it, so whether the change persists
		// depends on that setting.
		Map<String, Object> result = new HashMap<>();		

		log.info("Execute sql update : " + sql);
		
		try (Connection connection = ConnectionUtil.getConnection();
				Statement statement = connection.createStatement()) 
		{
			// JDBC's executeUpdate returns the row count for DML, or 0 for statements that return
			// nothing.
			result.put("rowsAffected", statement.executeUpdate(FortifyUtil.getOriginArg(sql)));
		}
		
		return ResponseEntity.ok(result);
	}
	
	/**
	 * check each value in Map<String/, Object/> requestBody
	 *     convert to java.sql.Timestamp if value start with "{date}"
	 *     throw IllegalArgumentException if dateValueString can't parse to vaild Long or Timestamp LocalDateTime
	 * @param body
	 * @return
	 */
	private Map<String, Object> checkMapValueAsTimestamp(Map<String, Object> body) {
		// Values are replaced through entry.setValue, so the caller's map is changed in place and
		// the same instance is returned.
		Iterator<Map.Entry<String, Object>> iterator = body.entrySet().iterator();
		while(iterator.hasNext()) {
			var entry = iterator.next();
			// A null value becomes "null" and is left alone. The whole string is lowercased, so
			// "{DATE}" also matches, and the remainder is parsed in lowercase, e.g.
			// "{date}1700000000000" gives "1700000000000".
			String dateString = String.valueOf(entry.getValue()).toLowerCase();
			if(dateString.startsWith("{date}")) {
				dateString = dateString.substring("{date}".length());
				log.debug("Try parsing dateString : " + dateString);
				Timestamp date = tryParseTimestamp(dateString);
				if(date != null) {
					entry.setValue(date);
					log.debug("Parsing dateString succeed " + date);
					continue;
				}
				// Entries converted before the failing one stay converted in the map when this
				// exception is thrown.
				throw new IllegalArgumentException("Parsing dateString failed " + dateString);
			}
		}
		return body;
	}
	
	/**
	 * try parse from String to java.sql.Timestamp
	 * @param dateString
	 * @return
	 */
	private Timestamp tryParseTimestamp(String dateString) {
		// First checks whether the text is a whole number; a NumberFormatException just leaves
		// dateLong null.
		Long dateLong = null;
		try {
			dateLong = Long.valueOf(dateString);
		}catch (NumberFormatException e) {
		}
		
		try {
			if(dateLong != null) {
				// A number is accepted only with exactly 13 characters in Long.toString form, so
				// "1700000000000" passes while a 10-digit value returns null at the end, and the
				// caller then throws.
				if(dateLong.toString().length() == 13) {//timestamp value
					// The string is written as a JSON string literal and read back as a Timestamp
					// using the ObjectMapper's own date handling.
					return this.objectMapper.readValue(objectMapper.writeValueAsString(dateString), Timestamp.class);
				}
			}
			else
				return this.objectMapper.readValue(objectMapper.writeValueAsString(dateString), Timestamp.class);
		}catch (IOException e) {
			// Jackson's parse failures are IOExceptions, so an unparseable date ends up here and
			// returns null.
			log.debug(e.getMessage());
			return null;
		}
		
		// Reached only for numbers that are not 13 characters long; null signals failure to
		// checkMapValueAsTimestamp.
		return null;
	}

}
