/*
 * Writes and reads rows of the Auditing table. insert builds its statement from the interface's
 * COLUMN_NAMES: the timestamp column is filled by now() and every other column is bound from the
 * record map in the same order. Queries and counts pass the same column list to DBUtility.
 * getAllModule appends the distinct module values to a Vector supplied by the caller.
 */
package com.lanmeren.trinity.lib.db.impl;

import com.lanmeren.trinity.lib.db.DBUtility;
import com.lanmeren.trinity.lib.db.IDBAuditing;
import com.lanmeren.trinity.lib.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DBAuditing implements IDBAuditing {

	@Autowired
    private StreamDBUtil dbUtil;

	@Override
	public int insert(Connection connection, Map<String, Object> record) throws SQLException {
		StringBuilder builder = new StringBuilder();
		builder.append("INSERT INTO Auditing (");
		// For columns (A, Timestamp, B) the result is "INSERT INTO Auditing (A,Timestamp,B) VALUES
		// (?,now(),?);" with args [A, B]. The case-insensitive "timestamp" test must match in both
		// loops and in the args filter, or the placeholders and values fall out of step.
		Arrays.stream(COLUMN_NAMES).forEach(col -> {
			builder.append(col + ",");
		});
		builder.setLength(builder.length() - 1);
		builder.append(") VALUES (");

		// The timestamp column is filled by the database
		Arrays.stream(COLUMN_NAMES).forEach(col -> {
			if (col.equalsIgnoreCase("timestamp")) {
				builder.append("now()" + ",");
			} else {
				builder.append("?,");
			}
		});

		builder.setLength(builder.length() - 1);
		builder.append(");");

		// A column missing from the record is bound as null.
		List<Object> args = Arrays.stream(COLUMN_NAMES)
				.filter(col -> !col.equalsIgnoreCase("timestamp"))
				.map(col -> record.get(col))
				.collect(Collectors.toList());

		return dbUtil.executeUPDATE(connection, builder.toString(), args.toArray());
	}

	@Override
	public void getRecordsByQuery(Connection connection, Map<String, Object> queries, Vector<Map<String, Object>> records) throws SQLException { 
		DBUtility.executeSELECT(connection, "Auditing", COLUMN_NAMES, queries, records);
	}
	
	@Override
	public int countRecordsByQuery(Connection connection, Map<String, Object> queries) throws SQLException {
		return DBUtility.countSELECT(connection, "Auditing", COLUMN_NAMES, queries);
	}
	
	@Override
	public void getAllModule(Connection connection, Vector<String> records) throws SQLException {
		String sql = "SELECT DISTINCT module FROM auditing;";
		try (PreparedStatement ps = connection.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			// Appends to records without clearing it first, so earlier entries are kept.
			while (rs.next()) {
				records.add( rs.getString(1) );
			}
		}
	}
}
