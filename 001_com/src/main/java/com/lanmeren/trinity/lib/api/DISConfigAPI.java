/*
 * Returns DIS configuration rows as DisConfigDTOs, read through the injected IDBDisConfig on a
 * connection from ConnectionUtil that try-with-resources closes.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.DisConfigDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DISConfigAPI extends AbstractAPI<DisConfigDTO> {

	@Autowired
	private IDBDisConfig dbDisConfig;

	/**
	 * Loads every record and filters in memory, keeping rows whose Module equals the argument
	 * exactly, case included. Rows with a null Module never match, and a null module throws
	 * NullPointerException.
	 */
	public List<DisConfigDTO> getDisConfigByModule(String module) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbDisConfig.getRecords(connection, records);
			return records.stream().filter(record -> module.equals(record.get("Module")))
					.map(this::convertToDTO).collect(Collectors.toList());
		}
	}

	public List<DisConfigDTO> getAllDisConfig() throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbDisConfig.getRecords(connection, records);
			return records.stream().map(this::convertToDTO).collect(Collectors.toList());
		}
	}
}
