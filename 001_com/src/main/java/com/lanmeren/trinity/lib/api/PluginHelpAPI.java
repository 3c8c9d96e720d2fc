/*
 * Loads the help record for one plugin id into a map and converts it to a PluginHelpDTO.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBPluginHelp;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.web.model.PluginHelpDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginHelpAPI extends AbstractAPI<PluginHelpDTO>{
	
	@Autowired
	private IDBPluginHelp dbPluginHelp;
	
	public PluginHelpDTO getPluginHelpByPluginUid(String pluginID) throws SQLException {
		// The connection comes from ConnectionUtil instead of the inherited getConnection. If the
		// DAO finds nothing, the empty map is still converted and returned.
		try (Connection connection = ConnectionUtil.getConnection()) {
			Map<String, Object> record = new HashMap<String, Object>();			
			dbPluginHelp.getRecordById(connection, pluginID, record);
			return convertToDTO(record);
		}
	}

}
