/*
 * Lists every Bdobj row as a BdobjDTO: StreamDBUtil runs an unfiltered SELECT on a DataSource
 * connection, AbstractAPI's Jackson mapping converts each row map, and try-with-resources closes
 * the connection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.BdobjDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BdobjAPI extends AbstractAPI<BdobjDTO> {
	private static final String TABLE_NAME = "Bdobj";
	
	@Autowired
	private StreamDBUtil dbUtil;

	public List<BdobjDTO> getAll() throws SQLException {
		final String sql = "SELECT * FROM " + TABLE_NAME;

		try (Connection connection = getConnection()) {
			return dbUtil.executeSELECT(connection, sql).stream().map(this::convertToDTO)
					.collect(Collectors.toList());
		}
	}
}
