/*
 * Reads BdjobProp rows through StreamDBUtil and converts each row map into a BdjobPropDTO with
 * AbstractAPI's Jackson mapping. The connection comes from the injected DataSource and is closed
 * by try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.BdjobPropDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BdjobPropAPI extends AbstractAPI<BdjobPropDTO> {
	private static final String TABLE_NAME = "BdjobProp";
	
	@Autowired
	private StreamDBUtil dbUtil;

	public List<BdjobPropDTO> getAll() throws SQLException {
		final String sql = "SELECT * FROM " + TABLE_NAME;

		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}

	public List<BdjobPropDTO> getByBdjobID(String bdjobid) throws SQLException {
		// The job id is passed to executeSELECT as the bind value for the placeholder, and each
		// matching row becomes one DTO in the returned list.
		final String sql = "SELECT * FROM " + TABLE_NAME + " WHERE BdjobID = ? ;";

		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection,sql, bdjobid).stream()
					.map(this::convertToDTO).collect(Collectors.toList());
		}
	}
}
