/*
 * Lists every plugin category. It opens a connection, lets the category DAO fill a Vector with row
 * maps, converts them to PluginCategoryDTOs with the inherited convertToDTOs, and closes the
 * connection when done.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBPluginCategory;
import com.lanmeren.trinity.web.model.PluginCategoryDTO;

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
public class PluginCategoryAPI extends AbstractAPI<PluginCategoryDTO>{
	
	@Autowired
	private IDBPluginCategory dbPluginCategory;
	
	public List<PluginCategoryDTO> getAll() throws SQLException {
		try (Connection connection = getConnection()) {
			Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
			dbPluginCategory.getRecords(connection, records);
			return convertToDTOs(records);
		}
	}

}
