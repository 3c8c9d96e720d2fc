/*
 * Maps rows of ws.service to WsServiceDTO objects. getAll reads the whole table, and
 * getByServiceName adds a servicename filter; both pass the result set to read, which maps the
 * five selected columns by position. The caller owns the Connection and must close it, while each
 * method closes only its own statement.
 */
package com.lanmeren.dis.service.jetty.dao;

import com.lanmeren.dis.service.jetty.proxy.WsServiceDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The trinity services that the web server proxies (ws.service).
 */
public class WsServiceDAO {

	/**
	 * The column order here fixes the indexes 1 to 5 that read uses, so a change to either must be
	 * made in both.
	 */
	private static final String SELECT = "SELECT servicename, serviceprotocol, servicehost, serviceport, description FROM ws.service";

	public List<WsServiceDTO> getAll(Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(SELECT)) {
			return read(ps.executeQuery());
		}
	}

	public List<WsServiceDTO> getByServiceName(Connection connection, String name) throws SQLException {
		// The name is bound as a parameter. An unknown name gives an empty list, and duplicate
		// names give several entries.
		try (PreparedStatement ps = connection.prepareStatement(SELECT + " WHERE servicename = ?")) {
			ps.setString(1, name);
			return read(ps.executeQuery());
		}
	}

	/**
	 * The ResultSet is closed together with the statement that the caller's try block closes.
	 */
	private static List<WsServiceDTO> read(ResultSet rs) throws SQLException {
		List<WsServiceDTO> list = new ArrayList<WsServiceDTO>();
		while (rs.next()) {
			WsServiceDTO dto = new WsServiceDTO();
			dto.setSerivcename(rs.getString(1));
			dto.setSerivceprotocol(rs.getString(2));
			dto.setServicehost(rs.getString(3));
			// getInt returns 0 for a NULL serviceport.
			dto.setSerivceport(rs.getInt(4));
			dto.setDescription(rs.getString(5));
			list.add(dto);
		}
		return list;
	}
}
