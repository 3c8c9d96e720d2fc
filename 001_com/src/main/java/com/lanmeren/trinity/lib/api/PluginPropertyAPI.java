/*
 * Reads plugin property rows through the DAO and converts them to PluginPropertyDTOs. It can read
 * every property or only those of one plugin. Both methods fill a Vector through the DAO and close
 * their connection with try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBPluginProperty;
import com.lanmeren.trinity.web.model.PluginPropertyDTO;

import jakarta.validation.constraints.NotBlank;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginPropertyAPI extends AbstractAPI<PluginPropertyDTO>{
	
	@Autowired
	private IDBPluginProperty dbPluginProperty;
	
	public List<PluginPropertyDTO> getAll() throws SQLException {
		try (Connection connection = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbPluginProperty.getRecords(connection, records);
			return convertToDTOs(records);
		}
	}
	
	/**
	 * The plugin id must not be blank. Unlike the deprecated PluginAPI.getPluginPropertyByUid,
	 * this method hides no properties and converts every row the DAO returns.
	 */
	public List<PluginPropertyDTO> getPropertiesByPluginId(@NotBlank String pluginId) throws SQLException {
		try (Connection connection = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbPluginProperty.getRecords(connection, pluginId, records);
			return convertToDTOs(records);
		}
	}

}
