/*
 * Reads rows of the ConnectionLibRef table through StreamDBUtil and turns each row into a
 * ConnectionLibRefDTO with the inherited convertToDTO. Each query opens a connection from the
 * inherited getConnection and closes it with try-with-resources once the list is built.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.ConnectionLibRefDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionLibRefAPI extends AbstractAPI<ConnectionLibRefDTO> {
	private static final String TABLE_NAME = "ConnectionLibRef";

	@Autowired
	private StreamDBUtil dbUtil;

	public List<ConnectionLibRefDTO> getAll() throws SQLException {
		String sql = "SELECT * FROM " + TABLE_NAME;
		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<ConnectionLibRefDTO> getByCatalog(String catalog) throws SQLException {
		// The catalog is bound as a parameter rather than concatenated; only the table name is
		// spliced into the SQL.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE Catalog = ? ;";
		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection, sql, catalog).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

}
