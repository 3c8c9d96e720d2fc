/*
 * Reads BdLib table rows through StreamDBUtil and converts each row map into a BdLibDTO with the
 * inherited Jackson-based conversion. Connections come from the injected DataSource and are closed
 * by try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.BdLibDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BdLibAPI extends AbstractAPI<BdLibDTO> {
	private static final String TABLE_NAME = "BdLib";
	
	@Autowired
	private StreamDBUtil dbUtil;

	public List<BdLibDTO> getAll() throws SQLException {
		final String sql = "SELECT * FROM " + TABLE_NAME;

		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<BdLibDTO> getByBdlibID(String bdlibid) throws SQLException {
		// The id is bound as a statement parameter, not joined into the SQL text, and every
		// matching row comes back as one DTO in the list.
		final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE BdLibID = ? ;";

		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection,sql, bdlibid).stream()
					.map(this::convertToDTO).collect(Collectors.toList());
		}
	}
}
