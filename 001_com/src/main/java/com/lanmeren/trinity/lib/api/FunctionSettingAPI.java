/*
 * Loads the function-setting record through IDBFunctionSetting and converts it into a
 * FunctionSettingDTO using the inherited AbstractAPI helpers.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBFunctionSetting;
import com.lanmeren.trinity.web.model.FunctionSettingDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FunctionSettingAPI extends AbstractAPI<FunctionSettingDTO>{
	@Autowired
	private IDBFunctionSetting dbFunctionSetting;
	
	public FunctionSettingDTO getSetting() throws SQLException {
		try (Connection connection = getConnection()) {
			Map<String, Object> record = new HashMap<>();
			// getRecord fills one map in place without any key; the connection from getConnection
			// stays open until conversion is done.
			dbFunctionSetting.getRecord(connection, record);
			
			return convertToDTO(record);
		}
	}
	
}
