/*
 * Reads and writes rows of the ws.service table, turning each fetched row into a WSServiceDTO
 * through the inherited convertToDTO. Each public method opens its own connection from the
 * inherited getConnection and closes it with try-with-resources. upsert runs its existence check
 * and the write that follows on that one connection, keyed by service name plus protocol.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.WSServiceDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WSServiceAPI extends AbstractAPI<WSServiceDTO> {
	private static final String TABLE_NAME = "ws.service";

	@Autowired
	private StreamDBUtil dbUtil;

	public List<WSServiceDTO> getAll() throws SQLException {
		String sql = "SELECT * FROM " + TABLE_NAME;

		try (Connection c = getConnection();) {
			return dbUtil.executeSELECT(c, sql).stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}
	
	/**
	 * Only the name is filtered, so one name can return several rows, one per protocol.
	 */
	public List<WSServiceDTO> getByServiceName(String serviceName) throws SQLException {
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE servicename = ?";

		try (Connection c = getConnection();) {
			return dbUtil.executeSELECT(c, sql, serviceName).stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}


	public boolean upsert(WSServiceDTO dto) throws SQLException {
		try (Connection c = getConnection();) {
			StringBuilder sql = new StringBuilder();

			// A row matching both name and protocol is updated in place; only host, port and
			// description change.
			if (isExist(c, dto.getServicename(), dto.getServiceprotocol())) {
				sql.append("UPDATE  " + TABLE_NAME + " SET ");
				sql.append("servicehost=? ");
				sql.append(",serviceport=? ");
				sql.append(",description=? ");
				sql.append("WHERE servicename = ? AND serviceprotocol = ?");

				return dbUtil.execute(c, sql.toString(), dto.getServicehost(), dto.getServiceport(),
						dto.getDescription(), dto.getServicename(), dto.getServiceprotocol());
			}

			// No column list is given, so the five values are bound by position and must follow
			// the table's column order.
			sql.append("INSERT INTO " + TABLE_NAME + " VALUES( ");
			sql.append("?, ?, ?, ?, ?);");

			return dbUtil.execute(c, sql.toString(), dto.getServicename(), dto.getServiceprotocol(), dto.getServicehost(),
					dto.getServiceport(), dto.getDescription());
		}
	}

	/**
	 * True when at least one row matches the name and protocol pair.
	 */
	private boolean isExist(Connection c, String name, String protocol) throws SQLException {
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE servicename = ? AND serviceprotocol = ? ";

		return dbUtil.executeSELECT(c, sql, name, protocol).size() > 0;
	}

}
