/*
 * Reads the single operation-mode record and returns it as an OPModeDTO, using the connection and
 * conversion helpers inherited from AbstractAPI.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBOPMode;
import com.lanmeren.trinity.web.model.OPModeDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OPModeAPI extends AbstractAPI<OPModeDTO> {
	@Autowired
	private IDBOPMode dbOPMode;

	/**
	 * IDBOPMode fills an empty map in place, and convertToDTO turns that map into the result.
	 */
	public OPModeDTO getOPMode() throws SQLException {
		try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbOPMode.getRecord(connection, record);
            return convertToDTO(record);
		}
	}
}
