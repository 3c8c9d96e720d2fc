/*
 * Looks up connection records through the injected IDBConnection and turns each row map into a
 * ConnectionDTO with the inherited convertToDTO. Both lookups reject a malformed uid before any
 * query runs, and an empty row map is treated as a missing connection rather than returned as an
 * empty DTO.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBConnection;
import com.lanmeren.trinity.streamjob.db.model.ConnectionDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides lookups of connection records.
 * 
 */
public class ConnectionService extends AbstractService<ConnectionDTO>{
	
	private IDBConnection dbConnection;

	public ConnectionService(IDBConnection dbConnection) {
		this.dbConnection = dbConnection;
	}
	
	/**
	 * Get connection by connectionuid
	 * 
	 * @param con
	 * @param connectionuid
	 * @throws Exception
	 * @return ConnectionDTO
	 */
	public ConnectionDTO getConnectionByUid(Connection con, String connectionuid) throws Exception {
		
		// The uid format is checked first, so a malformed value fails without a database round
		// trip.
		if (!StrUtil.checkUUID(connectionuid)) {
            throw new RuntimeException("ConnectionUid is invalid: " + connectionuid);
        }
		
		Map<String, Object> record = dbConnection.getRecord(con, connectionuid);
		if (record.size() < 1) {
			throw new RuntimeException("Connection not exist!");
		}
		
		return convertToDTO(record);	
	}
	
	/**
	 * Get connectionList by connectionuid Set
	 * 
	 * @param con
	 * @param connectionuids
	 * @throws Exception
	 * @return List<ConnectionDTO>
	 */
	public List<ConnectionDTO> getConnectionsByUids(Connection con, Set<String> connectionuids) throws Exception {
		
		// Every uid is checked before the batch query, so one bad entry fails the whole call and
		// nothing is fetched.
		for (String connectionuid: connectionuids) {
			if (!StrUtil.checkUUID(connectionuid)) {
		            throw new RuntimeException("ConnectionUid is invalid: " + connectionuid);
		     }
		}
		
		List<ConnectionDTO> dtoList = new ArrayList<>();
		List<Map<String, Object>> records = dbConnection.getRecords(con, connectionuids);
		
		for (Map<String, Object> record : records) {
			// An empty row aborts the whole list instead of being skipped, so the caller gets all
			// DTOs or an exception.
			if (record.size() < 1) {
				throw new RuntimeException("Connection not exist: " + record.get("connectionuid"));
			}
			dtoList.add(convertToDTO(record));
		}
		
		return dtoList;	
	}
}
