/*
 * Reads plugin category list rows through the DAO and converts them to PluginCategoryListDTOs.
 * Rows come either for all plugins or for one plugin name. Each method opens a connection and
 * closes it with try-with-resources.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBPluginCategoryList;
import com.lanmeren.trinity.web.model.PluginCategoryListDTO;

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
public class PluginCategoryListAPI extends AbstractAPI<PluginCategoryListDTO>{
	
	@Autowired
	private IDBPluginCategoryList dbPluginCategoryList;
	
	public List<PluginCategoryListDTO> getAll() throws SQLException {
		try (Connection connection = getConnection()) {
			return convertToDTOs(dbPluginCategoryList.getRecords(connection));
		}
	}
	
	public List<PluginCategoryListDTO> getPluginCategoryListsByPluginName(@NotBlank String pluginName) throws SQLException {
		try (Connection connection = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbPluginCategoryList.getRecordsByPluginName(connection, records, pluginName);
			return convertToDTOs(records);
		}
	}

}
